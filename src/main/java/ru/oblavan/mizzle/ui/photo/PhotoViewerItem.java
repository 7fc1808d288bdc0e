/*
 * Parcelable model of one photo in the viewer. Owner and photo ids, URLs, pixel size, author and
 * date are fixed at construction. Like, comment and repost counts plus the like flags can change
 * afterwards through setters. Every setter clamps counts to at least zero, but the public
 * constructor stores them unchanged. `writeToParcel` and the private `Parcel` constructor must use
 * the same field order, because the values are read back by position only.
 */
package ru.oblavan.mizzle.ui.photo;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhotoViewerItem implements Parcelable {
    private final long ownerId;
    private final long photoId;
    private final String displayUrl;
    private final String originalUrl;
    private final int width;
    private final int height;
    private final String authorName;
    private final String authorPhotoUrl;
    private final long date;

    private int likes;
    private int comments;
    private int reposts;
    private boolean liked;
    /**
     * Stored together with `liked`. `setLikeState` replaces the two at once.
     */
    private boolean likeKnown;
    /**
     * The public constructor never sets this, so new items start false. It changes only through
     * `setLikePending`, and it survives parceling.
     */
    private boolean likePending;

    /**
     * The parameter order differs from the parcel order: the counts and like flags come before
     * width and height. Check argument positions when calling. Negative counts are kept as given
     * until a setter runs.
     */
    public PhotoViewerItem(
            long ownerId,
            long photoId,
            String displayUrl,
            String originalUrl,
            int likes,
            int comments,
            int reposts,
            boolean liked,
            boolean likeKnown,
            int width,
            int height,
            String authorName,
            String authorPhotoUrl,
            long date
    ) {
        this.ownerId = ownerId;
        this.photoId = photoId;
        this.displayUrl = displayUrl;
        this.originalUrl = originalUrl;
        this.likes = likes;
        this.comments = comments;
        this.reposts = reposts;
        this.liked = liked;
        this.likeKnown = likeKnown;
        this.width = width;
        this.height = height;
        this.authorName = authorName;
        this.authorPhotoUrl = authorPhotoUrl;
        this.date = date;
    }

    /**
     * Reads fields in exactly the order `writeToParcel` writes them. Reordering or adding a field
     * on one side only would shift every later value. A boolean is read as one byte, where any
     * nonzero value means true.
     */
    private PhotoViewerItem(Parcel in) {
        ownerId = in.readLong();
        photoId = in.readLong();
        displayUrl = in.readString();
        originalUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        authorName = in.readString();
        authorPhotoUrl = in.readString();
        date = in.readLong();
        likes = in.readInt();
        comments = in.readInt();
        reposts = in.readInt();
        liked = in.readByte() != 0;
        likeKnown = in.readByte() != 0;
        likePending = in.readByte() != 0;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    public long getDate() {
        return date;
    }

    public int getLikes() {
        return likes;
    }

    public int getComments() {
        return comments;
    }

    public int getReposts() {
        return reposts;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isLikeKnown() {
        return likeKnown;
    }

    public boolean isLikePending() {
        return likePending;
    }

    /**
     * Negative inputs become zero, e.g. `setDetails(5, -1, 2)` stores 5, 0, 2. The like flags are
     * left untouched.
     */
    public void setDetails(int likes, int comments, int reposts) {
        this.likes = Math.max(0, likes);
        this.comments = Math.max(0, comments);
        this.reposts = Math.max(0, reposts);
    }

    /**
     * Clamped like `setDetails`, but only the comment count changes.
     */
    public void setComments(int comments) {
        this.comments = Math.max(0, comments);
    }

    /**
     * The liked flag, the like count and whether the state is known are replaced together, so they
     * cannot be updated separately here.
     */
    public void setLikeState(boolean liked, int likes, boolean likeKnown) {
        this.liked = liked;
        this.likes = Math.max(0, likes);
        this.likeKnown = likeKnown;
    }

    public void setLikePending(boolean likePending) {
        this.likePending = likePending;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The field order here defines the wire format read by the private constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ownerId);
        dest.writeLong(photoId);
        dest.writeString(displayUrl);
        dest.writeString(originalUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(authorName);
        dest.writeString(authorPhotoUrl);
        dest.writeLong(date);
        dest.writeInt(likes);
        dest.writeInt(comments);
        dest.writeInt(reposts);
        // Booleans are written as single bytes, 1 or 0, matching the `readByte() != 0` checks.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (likeKnown ? 1 : 0));
        dest.writeByte((byte) (likePending ? 1 : 0));
    }

    /**
     * The Parcelable mechanism uses this static field to rebuild instances and arrays from a
     * `Parcel`.
     */
    public static final Creator<PhotoViewerItem> CREATOR = new Creator<PhotoViewerItem>() {
        @Override
        public PhotoViewerItem createFromParcel(Parcel in) {
            return new PhotoViewerItem(in);
        }

        @Override
        public PhotoViewerItem[] newArray(int size) {
            return new PhotoViewerItem[size];
        }
    };
}
