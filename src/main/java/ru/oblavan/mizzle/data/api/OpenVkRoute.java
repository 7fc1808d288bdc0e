/*
 * Maps a URL or markup target to a user or group owner id, a screen name, or a fixed app section,
 * or to NONE when none applies. parse handles full links and parseTarget handles bare markup
 * targets. Both reduce their input to one path segment and pass it to routeForPath. There the
 * specific patterns are checked before the screen-name fallback.
 */
package ru.oblavan.mizzle.data.api;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses only routes that the native UI has a concrete destination for. */
public final class OpenVkRoute {
    /**
     * Values of kind. OWNER uses ownerId, SCREEN_NAME and DESTINATION use value, and NONE uses
     * neither.
     */
    public static final int NONE = 0;
    public static final int OWNER = 1;
    public static final int SCREEN_NAME = 2;
    public static final int DESTINATION = 3;

    private static final Pattern USER = Pattern.compile(
            "^id(\\d+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP = Pattern.compile(
            "^(?:club|public|event)(\\d+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern WALL = Pattern.compile(
            "^wall(-?\\d+)(?:_\\d+)?$", Pattern.CASE_INSENSITIVE);

    private final int kind;
    private final long ownerId;
    private final String value;

    private OpenVkRoute(int kind, long ownerId, String value) {
        this.kind = kind;
        this.ownerId = ownerId;
        this.value = value;
    }

    /** Accepts instance links, protocol-less links and {@code openvk:} links. */
    public static OpenVkRoute parse(String url, String activeInstance) {
        if (url == null || url.trim().isEmpty()) return none();
        String remainder = url.trim();
        // A link without a scheme, such as //host/id5 or host/id5, is read as an https link.
        if (!remainder.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            remainder = "https://" + remainder.replaceFirst("^/+", "");
        }
        String path;
        try {
            URI uri = new URI(remainder);
            String scheme = uri.getScheme() == null
                    ? "" : uri.getScheme().toLowerCase(java.util.Locale.US);
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // Web links to any host other than the active instance, or its api. variant, give
                // no route.
                if (!InstanceUrl.isInstanceLink(activeInstance, remainder)) {
                    return none();
                }
                path = uri.getPath();
            } else if ("openvk".equals(scheme)) {
                String host = uri.getHost();
                // A link without slashes, such as openvk:id5, is opaque and names its target in
                // the scheme-specific part.
                path = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath();
                if (host != null && !host.isEmpty() && !"ovk".equalsIgnoreCase(host)) {
                    if (path != null && !path.isEmpty() && !"/".equals(path)) {
                        return none();
                    }
                    path = host + (path == null ? "" : path);
                }
            } else {
                return none();
            }
        } catch (Exception ignored) {
            return none();
        }
        if (path == null) path = "";
        // Only the first path segment counts. For example, /wall-3_7/extra becomes wall-3_7, and
        // an empty path opens the feed.
        path = path.replaceFirst("^/+", "").replaceFirst("/+$", "");
        if (path.isEmpty()) return destination("feed");
        if (path.contains("/")) path = path.substring(0, path.indexOf('/'));
        return routeForPath(path);
    }

    /** Parses a single-segment markup target. */
    public static OpenVkRoute parseTarget(String value) {
        if (value == null) return none();
        String path = value.trim().replaceFirst("^/+", "");
        // A markup target must be exactly one segment, so id5/photos gives NONE.
        if (path.isEmpty() || path.contains("/") || path.contains("|")) return none();
        return routeForPath(path);
    }

    private static OpenVkRoute routeForPath(String path) {
        Matcher matcher = USER.matcher(path);
        // id5 gives owner 5.
        if (matcher.matches()) return ownerOrNone(matcher.group(1), false);

        matcher = GROUP.matcher(path);
        // Group ids become negative, so club12 gives owner -12.
        if (matcher.matches()) return ownerOrNone(matcher.group(1), true);

        matcher = WALL.matcher(path);
        // A wall id keeps its sign, so wall-12_4 gives owner -12. The post number after the
        // underscore is ignored.
        if (matcher.matches()) return ownerOrNone(matcher.group(1), false);

        String lower = path.toLowerCase(java.util.Locale.US);
        if ("feed".equals(lower) || "news".equals(lower)) {
            return destination("feed");
        }
        if ("friends".equals(lower)) return destination("friends");
        if ("groups".equals(lower) || "communities".equals(lower)) {
            return destination("communities");
        }
        if ("photos".equals(lower)) return destination("photos");
        // Any other word made of letters, digits, underscores, dots or dashes is taken as a screen
        // name.
        if (path.matches("[\\p{L}A-Za-z0-9_.-]+")) return screenName(path);
        return none();
    }

    private static OpenVkRoute none() {
        return new OpenVkRoute(NONE, 0, "");
    }

    private static OpenVkRoute owner(long ownerId) {
        return new OpenVkRoute(OWNER, ownerId, "");
    }

    /**
     * A zero id gives NONE. A digit string too long for a long also gives NONE, through the
     * NumberFormatException.
     */
    private static OpenVkRoute ownerOrNone(String raw, boolean groupId) {
        try {
            long parsed = Long.parseLong(raw);
            if (parsed == 0L) return none();
            return owner(groupId ? -parsed : parsed);
        } catch (NumberFormatException ignored) {
            return none();
        }
    }

    private static OpenVkRoute screenName(String value) {
        return new OpenVkRoute(SCREEN_NAME, 0, value);
    }

    private static OpenVkRoute destination(String value) {
        return new OpenVkRoute(DESTINATION, 0, value);
    }

    public int getKind() {
        return kind;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getValue() {
        return value;
    }
}
