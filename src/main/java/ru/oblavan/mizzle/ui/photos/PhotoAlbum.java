/*
 * Parses one album object from an API response into an immutable value holding its id, owner,
 * title, photo count, cover image URL and description. All choices are made once in fromJson, and
 * the getters only return the stored values.
 */
package ru.oblavan.mizzle.ui.photos;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoAlbum {
    private final String id;
    private final String title;
    private final String coverUrl;
    private final String description;
    private final int size;
    private final long ownerId;

    private PhotoAlbum(
            String id, long ownerId, String title, int size, String coverUrl, String description
    ) {
        this.id = id;
        this.ownerId = ownerId;
        this.title = title;
        this.size = size;
        this.coverUrl = coverUrl;
        this.description = description;
    }

    /**
     * Returns null only for a null object. The cover starts from thumb_src and is replaced by each
     * sizes entry with a non-empty URL whose width is at least the widest seen so far. The widest
     * therefore wins, a later equal width replaces an earlier one, and entries without a width
     * count as 0.
     */
    static PhotoAlbum fromJson(JSONObject json) {
        if (json == null) return null;

        String coverUrl = json.optString("thumb_src", "");
        int largestWidth = 0;

        JSONArray sizes = json.optJSONArray("sizes");
        if (sizes != null) {
            for (int i = 0; i < sizes.length(); i++) {
                JSONObject size = sizes.optJSONObject(i);
                if (size == null) continue;

                int width = size.optInt("width");
                String url = size.optString("url", size.optString("src", ""));

                if (!TextUtils.isEmpty(url) && width >= largestWidth) {
                    largestWidth = width;
                    coverUrl = url;
                }
            }
        }

        // A JSON null description and the literal text null in any letter case both become empty
        // text, so an album without a real description yields an empty string.
        String description = json.isNull("description") ? "" : json.optString("description", "").trim();
        if ("null".equalsIgnoreCase(description)) description = "";
        // The id is stored as the decimal text of the numeric id, so a missing id becomes the text
        // 0.
        return new PhotoAlbum(
                String.valueOf(json.optLong("id")),
                json.optLong("owner_id"),
                json.optString("title", ""),
                json.optInt("size"),
                coverUrl,
                description
        );
    }

    String getId() {
        return id;
    }

    long getOwnerId() {
        return ownerId;
    }

    String getTitle() {
        return title;
    }

    int getSize() {
        return size;
    }

    String getCoverUrl() {
        return coverUrl;
    }

    String getDescription() {
        return description;
    }
}
