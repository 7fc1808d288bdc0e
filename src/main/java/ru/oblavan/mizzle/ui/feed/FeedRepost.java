package ru.oblavan.mizzle.ui.feed;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedRepost implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final long ownerId;
    private final long fromId;
    private final long date;
    private final String text;
    private final String postSourcePlatform;
    private final List<FeedPhoto> photos;
    private final FeedPoll poll;
    private final FeedPlace place;
    private final String sourceName;
    private final String sourceLink;
    /**
     * Unlike the parsed fields these are mutable and stay null or false until their setters run.
     */
    private String authorName;
    private String authorPhotoUrl;
    private boolean authorVerified;

    private FeedRepost(JSONObject item) {
        this.id = item.optLong("id");
        this.ownerId = item.optLong("owner_id");
        this.fromId = item.optLong("from_id", ownerId);
        this.date = item.optLong("date");
        this.text = item.optString("text", "");
        JSONObject source = item.optJSONObject("post_source");
        this.postSourcePlatform = source != null && "api".equalsIgnoreCase(source.optString("type", ""))
                ? source.optString("platform", "").trim() : "";
        this.photos = FeedPhoto.fromAttachments(item.optJSONArray("attachments"));
        this.poll = FeedPoll.fromPost(item);
        this.place = FeedPlace.fromPost(item);
        JSONObject copyright = item.optJSONObject("copyright");
        this.sourceName = copyright == null ? "" : copyright.optString("name", "");
        this.sourceLink = copyright == null ? "" : copyright.optString("link", "");
    }

    /**
     * Only the first copy_history entry is used, so deeper entries are ignored. Returns null when
     * the array is missing or empty, or when its first entry is not an object.
     */
    static FeedRepost fromPost(JSONObject item) {
        JSONArray history = item.optJSONArray("copy_history");
        if (history == null || history.length() == 0) {
            return null;
        }
        JSONObject nested = history.optJSONObject(0);
        return nested != null ? new FeedRepost(nested) : null;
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

    String getPostSourcePlatform() {
        return postSourcePlatform;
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

    String getAuthorName() {
        return authorName;
    }

    String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    void setAuthorName(String authorName) {
        this.authorName = authorName;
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
}
