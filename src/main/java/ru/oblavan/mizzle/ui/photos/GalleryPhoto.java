/*
 * Parses one photo object from an API response into an immutable value, choosing three image URLs
 * from its sizes array, and converts it into a viewer item for the full-screen photo screen.
 * fromJson does all the selection and fallback work once. The grid adapter then reads only the
 * thumbnail, and passes the display and original URLs on through toViewerItem together with the
 * author data it supplies.
 */
package ru.oblavan.mizzle.ui.photos;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

final class GalleryPhoto {
    private final long id;
    private final long ownerId;
    private final String thumbnailUrl;
    private final String displayUrl;
    private final String originalUrl;
    private final int likes;
    private final int comments;
    private final boolean liked;
    private final long date;

    private final int height, width;

    private GalleryPhoto(
            long id, long ownerId, String thumbnailUrl, String displayUrl, String originalUrl,
            int width, int height, int likes, int comments, boolean liked, long date
    ) {
        this.id = id;
        this.ownerId = ownerId;
        this.thumbnailUrl = thumbnailUrl;
        this.displayUrl = displayUrl;
        this.originalUrl = originalUrl;
        this.width = width;
        this.height = height;
        this.likes = likes;
        this.comments = comments;
        this.liked = liked;
        this.date = date;
    }

    /**
     * Returns null for a null object, or when no thumbnail URL is found even after the fallbacks,
     * so callers must handle null. Sizes with an empty URL or a non-positive width or height are
     * skipped, so a sizes array made only of such entries behaves like a missing one.
     */
    static GalleryPhoto fromJson(JSONObject json) {
        if (json == null) return null;

        String thumbnail = "";
        String display = "";
        String original = "";
        int bestThumbnailDistance = Integer.MAX_VALUE;
        int bestDisplayDistance = Integer.MAX_VALUE;
        long bestOriginalArea = -1;

        JSONArray sizes = json.optJSONArray("sizes");
        if (sizes != null) {
            for (int index = 0; index < sizes.length(); index++) {
                JSONObject size = sizes.optJSONObject(index);
                if (size == null) continue;

                String url = size.optString("url", size.optString("src", ""));
                int width = size.optInt("width");
                int height = size.optInt("height");
                if (TextUtils.isEmpty(url) || width <= 0 || height <= 0) continue;

                // The thumbnail is the size whose width is nearest 360. Strict less-than keeps the
                // earlier of two equally near sizes: widths 340 and 380 both give 20, and the one
                // listed first wins.
                int thumbnailDistance = Math.abs(width - 360);
                if (thumbnailDistance < bestThumbnailDistance) {
                    bestThumbnailDistance = thumbnailDistance;
                    thumbnail = url;
                }

                // Sizes of at least 1600px are preferred; smaller ones rank after them, largest first.
                int displayDistance = width >= 1600 ? width - 1600 : 11_600 - width;
                // Worked numbers: width 1600 gives 0, 2000 gives 400, 1280 gives 10320 and 800
                // gives 10800, so 1600 beats 2000 and 1280 beats 800.
                if (displayDistance < bestDisplayDistance) {
                    bestDisplayDistance = displayDistance;
                    display = url;
                }

                // The area is computed as a long so width times height cannot overflow an int. The
                // largest area wins, and the first of equal areas is kept.
                long area = (long) width * height;
                if (area > bestOriginalArea) {
                    bestOriginalArea = area;
                    original = url;
                }
            }
        }

        // The fallbacks run in order. The thumbnail falls back to top-level fields, and the
        // display URL to photo_1280 or the thumbnail. A non-empty orig_photo URL then overrides
        // whatever the sizes loop chose, and finally the original falls back to the display URL.
        if (TextUtils.isEmpty(thumbnail)) {
            thumbnail = json.optString("photo_604", json.optString("url", ""));
        }
        if (TextUtils.isEmpty(display)) {
            display = json.optString("photo_1280", thumbnail);
        }
        JSONObject originalSource = json.optJSONObject("orig_photo");
        if (originalSource != null && !TextUtils.isEmpty(originalSource.optString("url"))) {
            original = originalSource.optString("url");
        }
        if (TextUtils.isEmpty(original)) original = display;

        JSONObject likes = json.optJSONObject("likes");
        JSONObject comments = json.optJSONObject("comments");
        if (TextUtils.isEmpty(thumbnail)) return null;

        // Width and height come from the top-level fields with a default of 1, not from the chosen
        // size. The like count reads count, then likes. Liked is true only when user_likes is
        // exactly 1, and the date falls back to created when date is absent.
        return new GalleryPhoto(
                json.optLong("id"), json.optLong("owner_id"),
                thumbnail, display, original,
                json.optInt("width", 1), json.optInt("height", 1),
                likes == null ? 0 : likes.optInt("count", likes.optInt("likes", 0)),
                comments == null ? 0 : comments.optInt("count", 0),
                likes != null && likes.optInt("user_likes") == 1,
                json.optLong("date", json.optLong("created"))
        );
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Builds a new viewer item on each call from the display and original URLs plus the given
     * author data; the fixed 0 and true arguments are the same for every photo.
     */
    PhotoViewerItem toViewerItem(String authorName, String authorPhotoUrl) {
        return new PhotoViewerItem(
                ownerId, id, displayUrl, originalUrl,
                likes, comments, 0, liked, true, width, height,
                authorName, authorPhotoUrl, date
        );
    }
}
