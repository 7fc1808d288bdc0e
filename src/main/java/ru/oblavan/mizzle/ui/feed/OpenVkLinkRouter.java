/*
 * Resolves OpenVK links and markup targets to in-app screens using the active session. Both entry
 * points turn their input into an OpenVkRoute and share openRoute. openRoute opens a profile or
 * app destination directly and looks up screen names through an API call. A true result means the
 * link was taken over in-app; false leaves it to other handling.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.api.OpenVkRoute;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.MainActivity;

/** Opens OpenVK links inside the app instead of routing them to the browser. */
public final class OpenVkLinkRouter {
    private OpenVkLinkRouter() {
    }

    /**
     * Returns false when there is no active session or the uri is null. Otherwise the uri is
     * parsed against the session's instance.
     */
    public static boolean open(Context context, Uri uri) {
        AccountStore.Session session = new AccountStore(context).getActiveSession();
        if (session == null || uri == null) {
            return false;
        }
        return openRoute(context, session,
                OpenVkRoute.parse(uri.toString(), session.getInstance()));
    }

    /**
     * Parses a markup target without an instance. Returns false when no session is active or the
     * route is not handled.
     */
    public static boolean openTarget(Context context, String value) {
        AccountStore.Session session = new AccountStore(context).getActiveSession();
        return session != null && openRoute(context, session, OpenVkRoute.parseTarget(value));
    }

    private static boolean openRoute(Context context, AccountStore.Session session, OpenVkRoute route) {
        // Route kinds: NONE is not routable, OWNER is a profile, DESTINATION is an app screen, and
        // any other kind is a screen name.
        if (route.getKind() == OpenVkRoute.NONE) {
            return false;
        }
        if (route.getKind() == OpenVkRoute.OWNER) {
            ProfileNavigator.open(context, route.getOwnerId());
            return true;
        }
        if (route.getKind() == OpenVkRoute.DESTINATION) {
            context.startActivity(MainActivity.openDestinationIntent(context, route.getValue()));
            return true;
        }
        // A screen name needs a server lookup, so this returns true at once and reports a failed
        // lookup later with a toast. The client created here is shut down in both callbacks.
        OpenVkApiClient client = new OpenVkApiClient(context);
        client.resolveScreenName(session.getInstance(), session.getAccessToken(), route.getValue(),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        // A user keeps a positive id and any other type is negated, e.g. a group
                        // with object_id 42 opens profile -42. An object_id of 0 counts as not
                        // found.
                        long objectId = value.optLong("object_id");
                        boolean user = "user".equalsIgnoreCase(value.optString("type", ""));
                        client.shutdown();
                        if (objectId != 0L) {
                            ProfileNavigator.open(context, user ? objectId : -objectId);
                        } else {
                            Toast.makeText(context, R.string.deep_link_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        client.shutdown();
                        Toast.makeText(context, R.string.deep_link_error, Toast.LENGTH_SHORT).show();
                    }
                });
        return true;
    }
}
