package ru.oblavan.mizzle.ui.feed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

final class FeedPost implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final long ownerId;
    private final long fromId;
    private final long date;
    private final String text;
    private final List<FeedPhoto> photos;
    private final FeedRepost repost;
    private final FeedPoll poll;
    private final FeedPlace place;
    private final String sourceName;
    private final String sourceLink;
    /**
     * Likes, liked, likePending and comments are the counters that can change after construction;
     * reposts stays fixed.
     */
    private int likes;
    private boolean likePending;
    private boolean liked;
    private int comments;
    private final int reposts;
    private final boolean pinned;
    private final String postSourcePlatform;
    /**
     * fromJson leaves these null and false. forPhoto sets name and photo URL, and the setters fill
     * them otherwise.
     */
    private String authorName;
    private String authorPhotoUrl;
    private boolean authorVerified;

    private FeedPost(long id, long ownerId, long fromId, long date, String text,
                     int likes, int comments, int reposts, boolean liked, boolean pinned,
                     String postSourcePlatform, List<FeedPhoto> photos, FeedPoll poll,
                     FeedPlace place, String sourceName, String sourceLink, FeedRepost repost) {
        this.id = id;
        this.ownerId = ownerId;
        this.fromId = fromId;
        this.date = date;
        this.text = text;
        this.likes = likes;
        this.comments = comments;
        this.reposts = reposts;
        this.liked = liked;
        this.pinned = pinned;
        this.postSourcePlatform = postSourcePlatform;
        this.photos = photos;
        this.poll = poll;
        this.place = place;
        this.sourceName = sourceName;
        this.sourceLink = sourceLink;
        this.repost = repost;
    }

    /**
     * from_id falls back to owner_id when absent. is_pinned counts as pinned when it is the number
     * 1 or true; any other value, or none, means not pinned.
     */
    static FeedPost fromJson(JSONObject item) {
        return new FeedPost(
                item.optLong("id"),
                item.optLong("owner_id"),
                item.optLong("from_id", item.optLong("owner_id")),
                item.optLong("date"),
                item.optString("text", ""),
                count(item, "likes"),
                count(item, "comments"),
                count(item, "reposts"),
                liked(item),
                item.optInt("is_pinned", 0) == 1 || item.optBoolean("is_pinned", false),
                postSourcePlatform(item),
                photos(item),
                FeedPoll.fromPost(item),
                FeedPlace.fromPost(item),
                sourceValue(item, "name"),
                sourceValue(item, "link"),
                FeedRepost.fromPost(item)
        );
    }

    private static String sourceValue(JSONObject item, String key) {
        JSONObject copyright = item.optJSONObject("copyright");
        return copyright != null ? copyright.optString(key, "") : "";
    }

    /**
     * Only posts whose post_source type is "api", in any case, carry a platform. The value is
     * trimmed, so " android " becomes "android", and every other post gets an empty string.
     */
    private static String postSourcePlatform(JSONObject item) {
        JSONObject source = item.optJSONObject("post_source");
        if (source == null || !"api".equalsIgnoreCase(source.optString("type", ""))) {
            return "";
        }
        return source.optString("platform", "").trim();
    }

    private static List<FeedPhoto> photos(JSONObject item) {
        return FeedPhoto.fromAttachments(item.optJSONArray("attachments"));
    }

    static FeedPost forPhoto(PhotoViewerItem item) {
        List<FeedPhoto> photos = new ArrayList<>();
        photos.add(FeedPhoto.fromViewerItem(item));
        FeedPost post = new FeedPost(item.getPhotoId(), item.getOwnerId(), item.getOwnerId(), item.getDate(), "",
                item.getLikes(), item.getComments(), item.getReposts(), item.isLiked(), false, "",
                photos, null, null, "", "", null);
        post.setAuthorName(item.getAuthorName());
        post.setAuthorPhotoUrl(item.getAuthorPhotoUrl());
        return post;
    }

    /**
     * Liked only when likes.user_likes is exactly 1; a missing likes object or any other value
     * means not liked.
     */
    private static boolean liked(JSONObject item) {
        JSONObject likes = item.optJSONObject("likes");
        return likes != null && likes.optInt("user_likes", 0) == 1;
    }

    /**
     * Reads the count inside the named object, e.g. {"likes":{"count":7}} gives 7. A missing
     * object or count gives 0.
     */
    private static int count(JSONObject item, String key) {
        JSONObject object = item.optJSONObject(key);
        return object != null ? object.optInt("count") : 0;
    }

    long getId() {
        return id;
    }

    long getOwnerId() {
        return ownerId;
    }

    long getFromId() {
        return fromId;
    }

    long getDate() {
        return date;
    }

    String getText() {
        return text;
    }

    int getLikes() {
        return likes;
    }

    boolean isLiked() {
        return liked;
    }

    boolean isLikePending() {
        return likePending;
    }

    boolean isPinned() {
        return pinned;
    }

    String getPostSourcePlatform() {
        return postSourcePlatform;
    }

    /**
     * Negative counts are stored as 0, so a local decrement below zero never shows a negative
     * number.
     */
    void setLikeState(boolean liked, int likes) {
        this.liked = liked;
        this.likes = Math.max(0, likes);
    }

    void setLikePending(boolean likePending) {
        this.likePending = likePending;
    }

    int getComments() {
        return comments;
    }

    /**
     * Clamped at 0 the same way as likes.
     */
    void setComments(int comments) {
        this.comments = Math.max(0, comments);
    }

    int getReposts() {
        return reposts;
    }

    String getAuthorName() {
        return authorName;
    }

    void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    void setAuthorPhotoUrl(String authorPhotoUrl) {
        this.authorPhotoUrl = authorPhotoUrl;
    }

    boolean isAuthorVerified() {
        return authorVerified;
    }

    void setAuthorVerified(boolean authorVerified) {
        this.authorVerified = authorVerified;
    }

    List<FeedPhoto> getPhotos() {
        return photos;
    }

    FeedPoll getPoll() {
        return poll;
    }

    FeedPlace getPlace() {
        return place;
    }

    String getSourceName() {
        return sourceName;
    }

    String getSourceLink() {
        return sourceLink;
    }

    FeedRepost getRepost() {
        return repost;
    }
}
