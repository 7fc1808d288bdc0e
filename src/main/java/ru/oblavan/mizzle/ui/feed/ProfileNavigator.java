/*
 * Opens a screen based on the sign of an owner id: positive opens a user profile, negative a
 * community, zero nothing.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;

public final class ProfileNavigator {
    private ProfileNavigator() {
    }

    public static void open(Context context, long ownerId) {
        if (ownerId > 0) {
            ProfileActivity.open(context, ownerId);
        } else if (ownerId < 0) {
            CommunityActivity.open(context, ownerId);
        }
    }
}
