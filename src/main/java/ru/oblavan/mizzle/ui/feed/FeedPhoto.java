/*
 * Builds the photo data for one feed image from API JSON or from a photo viewer item, keeping
 * three image addresses along with the image's size, ids and counters. fromJson scans the size
 * list once and picks a display image close to 900 pixels wide, a full image close to 2240 pixels
 * wide, and the largest image by area. Flat photo fields fill in whatever the size list did not
 * supply. The getters fall back from original to full to display address, so a usable address is
 * returned whenever the display one is set.
 */
package ru.oblavan.mizzle.ui.feed;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

final class FeedPhoto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Target widths in pixels for the display image and the full-size image. fromJson measures
     * each candidate's distance from these.
     */
    private static final int TARGET_WIDTH = 900;
    private static final int TARGET_FULL_WIDTH = 2240;

    /**
     * Only the three addresses can be changed after construction, through their setters. All other
     * fields are final.
     */
    private String url;
    private String fullUrl;
    private String originalUrl;
    private final long id;
    private final long ownerId;
    private final int likes;
    private final int comments;
    private final int reposts;
    private final boolean liked;
    private final boolean likeKnown;
    private final int width;
    private final int height;

    private FeedPhoto(String url,
                      String fullUrl,
                      String originalUrl,
                      long id,
                      long ownerId,
                      int width,
                      int height,
                      int likes,
                      int comments,
                      int reposts,
                      boolean liked,
                      boolean likeKnown) {
        this.url = url;
        this.fullUrl = fullUrl;
        this.originalUrl = originalUrl;
        this.id = id;
        this.ownerId = ownerId;
        this.width = width;
        this.height = height;
        this.likes = likes;
        this.comments = comments;
        this.reposts = reposts;
        this.liked = liked;
        this.likeKnown = likeKnown;
    }

    /**
     * Returns null when no display address can be found, and fromAttachments drops such photos.
     */
    static FeedPhoto fromJson(JSONObject photo) {
        String url = "";
        int resolvedWidth = 0;
        int resolvedHeight = 0;
        int bestDistance = Integer.MAX_VALUE;
        String fullUrl = "";
        int bestFullDistance = Integer.MAX_VALUE;
        String largestUrl = "";
        long largestArea = -1L;
        JSONArray sizes = photo.optJSONArray("sizes");
        String originalUrl = "";
        if (sizes != null) {
            for (int index = 0; index < sizes.length(); index++) {
                JSONObject size = sizes.optJSONObject(index);
                if (size == null) {
                    continue;
                }
                // The "url" key is read first, then "src".
                String candidateUrl = size.optString("url", size.optString("src", ""));
                int candidateWidth = size.optInt("width", 0);
                int candidateHeight = size.optInt("height", 0);
                // Sizes without an address or without positive dimensions are not considered for
                // any of the three picks.
                if (TextUtils.isEmpty(candidateUrl) || candidateWidth <= 0 || candidateHeight <= 0) {
                    continue;
                }
                // Sizes at or above the target win over any smaller size; the closest one is chosen.
                int distance = candidateWidth >= TARGET_WIDTH
                        ? candidateWidth - TARGET_WIDTH
                        : 10000 + (TARGET_WIDTH - candidateWidth);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    url = candidateUrl;
                    resolvedWidth = candidateWidth;
                    resolvedHeight = candidateHeight;
                }
                // For the same widths, the 2240 target gives 11636, 10960 and 320, so the 2560
                // size becomes the full image.
                int fullDistance = candidateWidth >= TARGET_FULL_WIDTH
                        ? candidateWidth - TARGET_FULL_WIDTH
                        : 10000 + (TARGET_FULL_WIDTH - candidateWidth);
                if (fullDistance < bestFullDistance) {
                    bestFullDistance = fullDistance;
                    fullUrl = candidateUrl;
                }
                // The product is computed as a long so that large dimensions cannot overflow an
                // int.
                long area = (long) candidateWidth * candidateHeight;
                if (area > largestArea) {
                    largestArea = area;
                    largestUrl = candidateUrl;
                }
            }
        }
        // With no usable size entry, the flat address keys are tried in order. The dimensions
        // default to 1 rather than 0 when they are absent.
        if (TextUtils.isEmpty(url)) {
            url = photo.optString("photo_807", photo.optString("photo_604", photo.optString("url", "")));
            resolvedWidth = photo.optInt("width", 1);
            resolvedHeight = photo.optInt("height", 1);
        }
        if (TextUtils.isEmpty(fullUrl)) {
            // If no flat full-size key exists either, the full address ends up as the display
            // address.
            fullUrl = photo.optString("photo_2560", photo.optString("photo_1280", url));
        }
        JSONObject originalPhoto = photo.optJSONObject("orig_photo");
        if (originalPhoto != null) {
            originalUrl = originalPhoto.optString("url", "");
        }
        // The original address comes first from orig_photo, then from the photo's own "url", then
        // from the largest size, and finally from the full address.
        if (TextUtils.isEmpty(originalUrl)) {
            originalUrl = photo.optString("url", largestUrl);
        }
        if (TextUtils.isEmpty(originalUrl)) {
            originalUrl = fullUrl;
        }
        JSONObject likesObject = photo.optJSONObject("likes");
        JSONObject commentsObject = photo.optJSONObject("comments");
        JSONObject repostsObject = photo.optJSONObject("reposts");
        // Reads "count" and falls back to a "likes" key. A missing likes object gives 0.
        int likes = likesObject == null ? 0 : likesObject.optInt("count", likesObject.optInt("likes", 0));
        // Whether the user liked the photo is known only if user_likes is present. liked is true
        // only when that value is exactly 1.
        boolean likeKnown = likesObject != null && likesObject.has("user_likes");
        boolean liked = likeKnown && likesObject.optInt("user_likes", 0) == 1;

        return TextUtils.isEmpty(url) ? null : new FeedPhoto(
                url,
                fullUrl,
                originalUrl,
                photo.optLong("id"),
                photo.optLong("owner_id"),
                resolvedWidth,
                resolvedHeight,
                likes,
                commentsObject == null ? 0 : commentsObject.optInt("count", 0),
                repostsObject == null ? 0 : repostsObject.optInt("count", 0),
                liked,
                likeKnown);
    }

    /**
     * Returns an empty list, never null, for a missing array. Entries that are not photos, or that
     * fromJson rejects, are skipped.
     */
    static List<FeedPhoto> fromAttachments(JSONArray attachments) {
        List<FeedPhoto> photos = new ArrayList<>();
        if (attachments == null) {
            return photos;
        }
        for (int index = 0; index < attachments.length(); index++) {
            JSONObject attachment = attachments.optJSONObject(index);
            if (attachment == null || !"photo".equals(attachment.optString("type"))) {
                continue;
            }
            JSONObject photo = attachment.optJSONObject("photo");
            FeedPhoto parsed = photo == null ? null : fromJson(photo);
            if (parsed != null) {
                photos.add(parsed);
            }
        }
        return photos;
    }

    /**
     * The viewer item has a single display address, which is used for both the display and the
     * full image.
     */
    static FeedPhoto fromViewerItem(PhotoViewerItem photo) {
        return new FeedPhoto(
                photo.getDisplayUrl(),
                photo.getDisplayUrl(),
                photo.getOriginalUrl(),
                photo.getPhotoId(),
                photo.getOwnerId(),
                photo.getWidth(),
                photo.getHeight(),
                photo.getLikes(),
                photo.getComments(),
                photo.getReposts(),
                photo.isLiked(),
                photo.isLikeKnown());
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getFullUrl() {
        // An empty full address falls back to the display address.
        return TextUtils.isEmpty(fullUrl) ? url : fullUrl;
    }

    void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    String getOriginalUrl() {
        // An empty original address falls through getFullUrl, so it ends at the display address if
        // the full one is also empty.
        return TextUtils.isEmpty(originalUrl) ? getFullUrl() : originalUrl;
    }

    void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    long getId() {
        return id;
    }

    long getOwnerId() {
        return ownerId;
    }

    int getLikes() {
        return likes;
    }

    int getComments() {
        return comments;
    }

    int getReposts() {
        return reposts;
    }

    boolean isLiked() {
        return liked;
    }

    boolean isLikeKnown() {
        return likeKnown;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
