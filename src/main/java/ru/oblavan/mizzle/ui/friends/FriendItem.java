/*
 * Parses one friend or user entry from JSON into a list item and can write it back in the same
 * keys. fromJson rejects null input and any item whose id is not positive. Only friendStatus can
 * change after parsing; the other fields drive the display, sorting and section helpers.
 */
package ru.oblavan.mizzle.ui.friends;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.InstanceUrl;

final class FriendItem {
    final long id;
    final String firstName;
    final String lastName;
    final String name;
    final String avatarUrl;
    final String status;
    final String screenName;
    final boolean online;
    final boolean verified;
    final boolean deactivated;
    /**
     * The only mutable field; FriendsAdapter reads it to pick the search-row action and when
     * comparing rows.
     */
    int friendStatus;

    private FriendItem(JSONObject source, String instanceUrl) {
        // Falls back to user_id when id is absent or not numeric, and to 0 when both are.
        id = source.optLong("id", source.optLong("user_id"));
        firstName = clean(source.optString("first_name"));
        lastName = clean(source.optString("last_name"));
        name = (firstName + " " + lastName).trim();
        // Only photo_100 is read, and it skips clean.
        avatarUrl = resolve(instanceUrl, source.optString("photo_100"));
        status = clean(source.optString("status"));
        screenName = clean(source.optString("screen_name"));
        online = source.optInt("online") == 1;
        verified = source.optInt("verified") == 1 || source.optBoolean("verified");
        deactivated = !TextUtils.isEmpty(clean(source.optString("deactivated")));
        friendStatus = source.optInt("friend_status", 0);
    }

    static FriendItem fromJson(JSONObject source, String instanceUrl) {
        if (source == null) {
            return null;
        }
        FriendItem item = new FriendItem(source, instanceUrl);
        return item.id > 0 ? item : null;
    }

    /**
     * Takes the first case that applies: deactivated gives offlineText, then online gives
     * onlineText, then the status, then "@" plus the screen name, else offlineText. An online user
     * with a status shows onlineText.
     */
    String secondaryText(String onlineText, String offlineText) {
        if (deactivated) {
            return offlineText;
        }
        if (online) {
            return onlineText;
        }
        if (!TextUtils.isEmpty(status)) {
            return status;
        }
        if (!TextUtils.isEmpty(screenName)) {
            return "@" + screenName;
        }
        return offlineText;
    }

    /**
     * trim removes the stray space when one part is empty.
     */
    String sortName(boolean lastNameFirst) {
        return lastNameFirst ? (lastName + " " + firstName).trim() : name;
    }

    /**
     * Takes the last name only when lastNameFirst is set and it is non-empty, else the first name,
     * then the full name. The uppercased first character is returned if it is a letter, so a name
     * starting with a digit, symbol or surrogate pair falls under "#".
     */
    String section(boolean lastNameFirst) {
        String first = lastNameFirst && !TextUtils.isEmpty(lastName) ? lastName : firstName;
        if (TextUtils.isEmpty(first)) {
            first = name;
        }
        if (TextUtils.isEmpty(first)) {
            return "#";
        }
        char letter = Character.toUpperCase(first.charAt(0));
        return Character.isLetter(letter) ? String.valueOf(letter) : "#";
    }

    /**
     * Uses the keys the constructor reads, so fromJson can read the result back; flags become 1 or
     * 0, and deactivated is written only when true. If a put throws, the object built so far is
     * returned.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("first_name", firstName);
            json.put("last_name", lastName);
            json.put("photo_100", avatarUrl);
            json.put("status", status);
            json.put("screen_name", screenName);
            json.put("online", online ? 1 : 0);
            json.put("verified", verified ? 1 : 0);
            if (deactivated) {
                json.put("deactivated", "deactivated");
            }
            json.put("friend_status", friendStatus);
        } catch (Exception ignored) {
        }
        return json;
    }

    private static String clean(String value) {
        if (value == null || "null".equalsIgnoreCase(value)) {
            return "";
        }
        return value.trim();
    }

    private static String resolve(String instanceUrl, String url) {
        return InstanceUrl.resolve(instanceUrl, url);
    }
}
