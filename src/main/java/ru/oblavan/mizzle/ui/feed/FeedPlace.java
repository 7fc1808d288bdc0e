/*
 * Reads a post's location from its geo object into a name and coordinates, both trimmed. It
 * returns null when the post has no geo object, or when both values are empty after trimming.
 */
package ru.oblavan.mizzle.ui.feed;

import java.io.Serializable;

import org.json.JSONObject;

final class FeedPlace implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String coordinates;

    private FeedPlace(String name, String coordinates) {
        this.name = name;
        this.coordinates = coordinates;
    }

    static FeedPlace fromPost(JSONObject post) {
        JSONObject geo = post.optJSONObject("geo");
        if (geo == null) {
            return null;
        }
        String name = geo.optString("name", "").trim();
        String coordinates = geo.optString("coordinates", "").trim();
        // A place is kept when either value remains. For example, coordinates with a blank name
        // give a place whose name is empty.
        return name.isEmpty() && coordinates.isEmpty()
                ? null
                : new FeedPlace(name, coordinates);
    }

    String getName() {
        return name;
    }

    String getCoordinates() {
        return coordinates;
    }
}
