/*
 * Checks instance addresses typed by the user and turns link strings from the server into absolute
 * URLs tied to that instance. normalize produces the canonical origin string. resolve, belongsTo,
 * isInstanceLink and isInsecure take that origin as their first argument. All parsing goes through
 * OkHttp's HttpUrl. Helpers compare hosts case-insensitively and compare ports.
 */
package ru.oblavan.mizzle.data.api;

import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * Canonicalizes an OpenVK instance address and resolves server-provided references against it.
 *
 * <p>Paths are preserved for subdirectory installations. Plain HTTP references are
 * upgraded to HTTPS unless the instance itself uses HTTP on the same host and port.</p>
 */
public final class InstanceUrl {
    private InstanceUrl() {
    }

    public static String normalize(String value, boolean allowHttp) throws ApiException {
        if (value == null || value.trim().isEmpty()) {
            throw new ApiException("Instance address is empty");
        }
        String clean = value.trim();
        String lower = clean.toLowerCase(Locale.US);
        if (lower.contains("://")
                && !lower.startsWith("https://")
                && !lower.startsWith("http://")) {
            throw new ApiException("Instance address has an unsupported scheme");
        }
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            // A bare host such as example.org is taken to mean HTTPS.
            clean = "https://" + clean;
        }
        HttpUrl parsed = HttpUrl.parse(clean);
        if (parsed == null || parsed.host().isEmpty()) {
            throw new ApiException("Instance address is invalid");
        }
        // Only scheme, host, port and path may be given. Credentials, a query or a fragment make
        // the address invalid.
        if (!parsed.username().isEmpty()
                || !parsed.password().isEmpty()
                || parsed.query() != null
                || parsed.fragment() != null) {
            throw new ApiException("Instance address contains unsupported components");
        }
        if (!parsed.isHttps() && !allowHttp) {
            throw new ApiException("HTTP requires explicit confirmation");
        }
        if (!parsed.isHttps() && !"http".equals(parsed.scheme())) {
            throw new ApiException("Instance address has an unsupported scheme");
        }
        return parsed.toString().replaceAll("/$", "");
    }

    /**
     * Returns an empty string whenever the reference is blank, the literal null, unparseable, or
     * uses a scheme other than http or https.
     */
    public static String resolve(String origin, String value) {
        String clean = clean(value);
        if (clean.isEmpty()) return "";
        HttpUrl base = HttpUrl.parse(origin);
        if (base == null) return "";
        if (clean.startsWith("//")) {
            HttpUrl compatible = HttpUrl.parse("http:" + clean);
            if (compatible == null) return "";
            String scheme = "http".equals(base.scheme()) && sameHost(base, compatible)
                    ? "http" : "https";
            HttpUrl resolved = HttpUrl.parse(scheme + ":" + clean);
            return resolved == null ? "" : resolved.toString();
        }
        // Rejects references with any other scheme, such as mailto: links, instead of resolving
        // them against the base.
        if (clean.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")
                && !clean.toLowerCase(Locale.US).startsWith("http://")
                && !clean.toLowerCase(Locale.US).startsWith("https://")) {
            return "";
        }
        HttpUrl absolute = HttpUrl.parse(clean);
        if (absolute != null) {
            if (absolute.isHttps()) return absolute.toString();
            // An http instance may keep plain links to itself. Every other http link is rewritten
            // to https.
            if ("http".equals(base.scheme()) && sameHost(base, absolute)) {
                return absolute.toString();
            }
            HttpUrl upgraded = HttpUrl.parse(clean.replaceFirst("(?i)^http://", "https://"));
            return upgraded == null ? "" : upgraded.toString();
        }
        // A relative reference such as /photo.jpg or photo.jpg is resolved against the instance
        // origin.
        HttpUrl resolved = base.resolve(clean);
        return resolved == null ? "" : resolved.toString();
    }

    /**
     * Requires the same host and the same port, so http on port 80 and https on port 443 do not
     * match.
     */
    public static boolean belongsTo(String origin, String candidate) {
        HttpUrl base = HttpUrl.parse(origin);
        HttpUrl url = HttpUrl.parse(candidate);
        return base != null && url != null && sameHost(base, url);
    }

    /**
     * Treats a host and the same host with an api. prefix as one instance. Ports must be equal, or
     * both must be their scheme's default port, so http and https links to the same site both
     * count.
     */
    public static boolean isInstanceLink(String origin, String candidate) {
        HttpUrl base = HttpUrl.parse(origin);
        HttpUrl url = HttpUrl.parse(candidate);
        if (base == null || url == null || !compatiblePorts(base, url)) {
            return false;
        }
        String baseHost = base.host().toLowerCase(Locale.US);
        String candidateHost = url.host().toLowerCase(Locale.US);
        return baseHost.equals(candidateHost)
                || baseHost.startsWith("api.")
                && baseHost.substring(4).equals(candidateHost)
                || candidateHost.startsWith("api.")
                && candidateHost.substring(4).equals(baseHost);
    }

    public static boolean isInsecure(String instance) {
        HttpUrl parsed = HttpUrl.parse(instance);
        return parsed != null && "http".equals(parsed.scheme());
    }

    private static boolean sameHost(HttpUrl left, HttpUrl right) {
        return left.host().equalsIgnoreCase(right.host()) && left.port() == right.port();
    }

    private static boolean compatiblePorts(HttpUrl left, HttpUrl right) {
        return left.port() == right.port()
                || isDefaultPort(left) && isDefaultPort(right);
    }

    private static boolean isDefaultPort(HttpUrl url) {
        return url.isHttps() && url.port() == 443
                || "http".equals(url.scheme()) && url.port() == 80;
    }

    private static String clean(String value) {
        // The server can send the text null. It is treated like a missing value.
        if (value == null || "null".equalsIgnoreCase(value)) return "";
        return value.trim();
    }
}
