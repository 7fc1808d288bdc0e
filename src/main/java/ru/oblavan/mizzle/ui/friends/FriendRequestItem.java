/*
 * Wraps a friend profile with a busy flag for request rows.
 */
package ru.oblavan.mizzle.ui.friends;

final class FriendRequestItem {
    final FriendItem profile;
    boolean busy;

    FriendRequestItem(FriendItem profile) {
        this.profile = profile;
    }
}
