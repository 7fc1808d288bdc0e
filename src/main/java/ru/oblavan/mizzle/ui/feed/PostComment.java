/*
 * Models one comment on a post as it is shown in the comments list. The constructor strips a
 * leading mention tag from the text and keeps the mentioned name as the reply-to author. Like
 * state and a pending flag stay mutable so the screen can show a like change before the server
 * confirms it. The parser can later overwrite the reply-to name with the parent comment's author
 * through setReplyContext.
 */
package ru.oblavan.mizzle.ui.feed;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PostComment {
    /**
     * Matches only at the start of the text, with an optional minus before the digits. It also
     * swallows trailing spaces and one comma. Group 1 captures the display name: "[id7|Anna], hi"
     * yields name "Anna" and text "hi".
     */
    private static final Pattern LEADING_MENTION =
            Pattern.compile("^\\[(?:id|club)-?\\d+\\|([^\\]]+)]\\s*,?\\s*");

    private final long id;
    private final long fromId;
    private final long date;
    private final String text;
    private final String authorName;
    private final String authorPhotoUrl;
    private final long replyToComment;
    private final List<FeedPhoto> photos;
    private String replyToAuthorName;
    private int likes;
    private boolean liked;
    private boolean likePending;

    PostComment(
            long id,
            long fromId,
            long date,
            String text,
            String authorName,
            String authorPhotoUrl,
            long replyToComment,
            int likes,
            boolean liked,
            List<FeedPhoto> photos) {
        this.id = id;
        this.fromId = fromId;
        this.date = date;
        // Null text is matched as an empty string, but the else branch then stores the original
        // null unchanged.
        Matcher matcher = LEADING_MENTION.matcher(text == null ? "" : text);
        if (matcher.find()) {
            replyToAuthorName = matcher.group(1);
            // Removes only the anchored prefix, so later mentions in the body stay in the text.
            this.text = matcher.replaceFirst("");
        } else {
            this.text = text;
        }
        this.authorName = authorName;
        this.authorPhotoUrl = authorPhotoUrl;
        this.replyToComment = replyToComment;
        // Negative counts from the server are clamped to zero; setLikeState applies the same rule.
        this.likes = Math.max(0, likes);
        this.liked = liked;
        // A null list becomes the shared immutable empty list, so callers never get null but
        // cannot add to it.
        this.photos = photos == null ? Collections.emptyList() : photos;
    }

    long getId() {
        return id;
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

    String getAuthorName() {
        return authorName;
    }

    String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    long getReplyToComment() {
        return replyToComment;
    }

    String getReplyToAuthorName() {
        return replyToAuthorName;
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

    List<FeedPhoto> getPhotos() {
        return photos;
    }

    void setLikeState(boolean liked, int likes) {
        this.liked = liked;
        this.likes = Math.max(0, likes);
    }

    void setLikePending(boolean pending) {
        likePending = pending;
    }

    /**
     * Null or empty names are ignored, so a name already taken from a mention is kept. A non-empty
     * name replaces it.
     */
    void setReplyContext(String authorName) {
        if (authorName != null && !authorName.isEmpty()) {
            replyToAuthorName = authorName;
        }
    }
}
