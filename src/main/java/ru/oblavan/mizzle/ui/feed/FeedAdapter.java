/*
 * Shows a list of feed posts in a RecyclerView, each row carrying author, date, text, an optional
 * repost block, photos, a poll, a place, a source link and like, comment and repost counts, with
 * an optional loading row after the last post. All rows read from one post list: replaceAll diffs
 * a fresh list against it with pinned posts moved first, and appendAll adds a page, skipping posts
 * already present by id and owner id. When a wall filter listener is set, the row at position 0
 * also shows wall tabs, a post count and a progress view, and a tab change goes through
 * selectWallFilter to that listener. Row actions look up the post from the holder's current
 * adapter position at click time and pass it to the matching listener, while like and poll changes
 * use payload markers so only those parts rebind. Images come from the API client's cache or an
 * async load tracked by ImageRequests, and a URL stored as the view tag drops results that arrive
 * after the view was rebound.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.ExternalLinkOpener;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.VerifiedBadge;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

/**
 * Positions 0 to posts.size() - 1 are post rows, and position posts.size() is the loading row,
 * which exists only while loadingMore is true.
 */
final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_POST = 0;
    private static final int TYPE_LOADING = 1;
    /**
     * Payload markers are plain objects, so payloads.contains matches them by identity only, and
     * no other payload can be taken for them.
     */
    private static final Object PAYLOAD_LIKE = new Object();
    private static final Object PAYLOAD_POLL = new Object();

    /**
     * The index in this list is the adapter position of a post row, so every positional lookup and
     * notify call relies on the list and the adapter staying in step.
     */
    private final List<FeedPost> posts = new ArrayList<>();
    /**
     * Both formats come from the context at construction, so they follow the device's date and
     * 12/24-hour settings as they were then; formatPostDate uses them.
     */
    private final java.text.DateFormat dateFormat;
    private final java.text.DateFormat timeFormat;

    /**
     * The preview size is the screen width in pixels by 420dp in pixels; with a density of 2.0 the
     * height is 840 px. The cached lookup and the async load get the same size.
     */
    private final int photoPreviewWidth;
    private final int photoPreviewHeight;
    private final OpenVkApiClient apiClient;
    private final OnLikeClickListener likeClickListener;
    private final OnPhotoClickListener photoClickListener;
    private final OnMoreClickListener moreClickListener;
    private final OnCommentClickListener commentClickListener;
    private final OnPollVoteListener pollVoteListener;
    private OnAuthorClickListener authorClickListener;
    private OnWallFilterChangedListener wallFilterChangedListener;
    /**
     * False selects tab 0 ("all") and true selects tab 1 ("owner"); getWallFilter turns it into
     * the filter string.
     */
    private boolean ownerOnly;
    /**
     * -1 means the count is unknown, and bindWallControls then hides the count view; any value of
     * 0 or more is shown.
     */
    private int wallCount = -1;
    /**
     * A string resource id that bindWallControls puts on the second tab each time row 0 is bound.
     */
    private int wallOwnerLabel = R.string.profile_wall_owner;
    private boolean wallLoading;
    private boolean loadingMore;

    /**
     * The like, photo, more and comment listeners are called without a null check, so they must be
     * non-null; the poll vote listener is checked before each call and may be null.
     */
    FeedAdapter(Context context, OpenVkApiClient apiClient, OnLikeClickListener likeClickListener,
                OnPhotoClickListener photoClickListener, OnMoreClickListener moreClickListener,
                OnCommentClickListener commentClickListener, OnPollVoteListener pollVoteListener) {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        photoPreviewWidth = context.getResources().getDisplayMetrics().widthPixels;
        photoPreviewHeight = Math.round(420 * context.getResources().getDisplayMetrics().density);
        this.apiClient = apiClient;
        this.likeClickListener = likeClickListener;
        this.photoClickListener = photoClickListener;
        this.moreClickListener = moreClickListener;
        this.commentClickListener = commentClickListener;
        this.pollVoteListener = pollVoteListener;
    }

    void setOnAuthorClickListener(OnAuthorClickListener authorClickListener) {
        this.authorClickListener = authorClickListener;
    }

    /**
     * The wall controls are shown or hidden only in bindWallControls, so row 0 must be rebound for
     * the change to appear; passing null hides them and also turns off the pinned date label.
     */
    void setProfileWallFilter(OnWallFilterChangedListener listener) {
        wallFilterChangedListener = listener;
        if (!posts.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    void setWallOwnerLabel(int label) {
        wallOwnerLabel = label;
        if (!posts.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    /**
     * Maps ownerOnly to the filter string, "owner" for the owner tab and "all" otherwise.
     */
    String getWallFilter() {
        return ownerOnly ? "owner" : "all";
    }

    /**
     * Returning early on an unchanged value avoids a useless rebind of row 0, which also rebuilds
     * its images and click handlers.
     */
    void setWallLoading(boolean wallLoading) {
        if (this.wallLoading == wallLoading) {
            return;
        }
        this.wallLoading = wallLoading;
        if (!posts.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    /**
     * Same pattern as setWallLoading: only a changed count rebinds row 0, whose controls show the
     * new number.
     */
    void setWallCount(int wallCount) {
        if (this.wallCount == wallCount) {
            return;
        }
        this.wallCount = wallCount;
        if (!posts.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    /**
     * Rows match by id and owner id, but their contents count as equal only when both lists hold
     * the very same object, so a new FeedPost for an existing post is rebound in place rather than
     * removed and inserted. For example, old [A, B] and new [B2, C], where B2 has B's ids, gives A
     * removed, B changed and C inserted.
     */
    void replaceAll(List<FeedPost> newPosts) {
        List<FeedPost> oldPosts = new ArrayList<>(posts);
        final List<FeedPost> replacement = pinnedFirst(newPosts);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldPosts.size();
            }

            @Override
            public int getNewListSize() {
                return replacement.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                FeedPost oldPost = oldPosts.get(oldItemPosition);
                FeedPost newPost = replacement.get(newItemPosition);
                return oldPost.getId() == newPost.getId()
                        && oldPost.getOwnerId() == newPost.getOwnerId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldPosts.get(oldItemPosition) == replacement.get(newItemPosition);
            }
        });

        // The list is swapped before dispatching so that any rebinding triggered by the updates
        // already reads the new posts at their new positions.
        posts.clear();
        posts.addAll(replacement);
        result.dispatchUpdatesTo(this);
    }

    /**
     * New posts are checked only against the rows already loaded, and pinned ones go to the top
     * while the rest go to the end in their given order.
     */
    void appendAll(List<FeedPost> newPosts) {
        if (newPosts.isEmpty()) {
            return;
        }

        List<FeedPost> pinned = new ArrayList<>();
        List<FeedPost> regular = new ArrayList<>();
        for (FeedPost post : newPosts) {
            if (containsPost(post)) {
                continue;
            }
            if (post.isPinned()) {
                pinned.add(post);
            } else {
                regular.add(post);
            }
        }
        // Inserting at 0 shifts all existing rows down. The wall controls follow position 0 only
        // when item 0 is rebound, so the former first row is rebound too and drops them.
        if (!pinned.isEmpty()) {
            // For example, adding 2 pinned posts to 10 loaded ones inserts rows 0 and 1 and
            // rebinds row 2, the former first row.
            posts.addAll(0, pinned);
            notifyItemRangeInserted(0, pinned.size());
            if (posts.size() > pinned.size()) {
                notifyItemChanged(pinned.size());
            }
        }
        if (!regular.isEmpty()) {
            // The start is read after any pinned insertion, so regular posts land after all
            // existing posts and before the loading row, if it is shown.
            int start = posts.size();
            posts.addAll(regular);
            notifyItemRangeInserted(start, regular.size());
        }
    }

    /**
     * Two passes keep the given order inside each group while putting every pinned post first, and
     * addUnique keeps only the first copy of a post. For example, [A, P pinned, A, Q pinned] gives
     * [P, Q, A].
     */
    private static List<FeedPost> pinnedFirst(List<FeedPost> source) {
        List<FeedPost> result = new ArrayList<>();
        for (FeedPost post : source) {
            if (post.isPinned()) {
                addUnique(result, post);
            }
        }
        for (FeedPost post : source) {
            if (!post.isPinned()) {
                addUnique(result, post);
            }
        }
        return result;
    }

    /**
     * Linear scan by id and owner id, so building a list of n posts costs on the order of n
     * squared comparisons.
     */
    private static void addUnique(List<FeedPost> destination, FeedPost post) {
        for (FeedPost current : destination) {
            if (current.getId() == post.getId() && current.getOwnerId() == post.getOwnerId()) {
                return;
            }
        }
        destination.add(post);
    }

    /**
     * Matches on id and owner id, not on object identity, so a refreshed copy of a loaded post
     * counts as present.
     */
    private boolean containsPost(FeedPost candidate) {
        for (FeedPost post : posts) {
            if (post.getId() == candidate.getId() && post.getOwnerId() == candidate.getOwnerId()) {
                return true;
            }
        }
        return false;
    }

    int getPostCount() {
        return posts.size();
    }

    /**
     * The loading row always sits at posts.size(), so that is where it is inserted or removed. The
     * early return keeps inserts and removes paired, since a second insert with no new row would
     * put the adapter out of step.
     */
    void setLoadingMore(boolean loadingMore) {
        if (this.loadingMore == loadingMore) {
            return;
        }
        int position = posts.size();
        this.loadingMore = loadingMore;
        if (loadingMore) {
            notifyItemInserted(position);
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * The position is not checked, so it must be a current post row, such as the one passed to
     * onLikeClick.
     */
    void notifyLikeChanged(int position) {
        notifyItemChanged(position, PAYLOAD_LIKE);
    }

    /**
     * Looks the post up with indexOf and does nothing when it is no longer in the list, for
     * example after a replaceAll dropped it.
     */
    void notifyLikeChanged(FeedPost post) {
        int position = posts.indexOf(post);
        if (position >= 0) {
            notifyLikeChanged(position);
        }
    }

    void notifyPollChanged(FeedPost post) {
        int position = posts.indexOf(post);
        if (position >= 0) {
            notifyItemChanged(position, PAYLOAD_POLL);
        }
    }

    /**
     * Changes the loaded post object itself and rebinds its whole row; only the first post with
     * matching ids is updated, and nothing happens when none matches.
     */
    void updateCommentCount(long ownerId, long postId, int commentsCount) {
        // Refresh loaded feed entries without reloading the full list.
        for (int i = 0; i < posts.size(); i++) {
            FeedPost post = posts.get(i);
            if (post.getOwnerId() == ownerId && post.getId() == postId) {
                post.setComments(commentsCount);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_feed_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feed_post, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * Holders are reused, so every view, text and listener is set again on each bind. Click
     * handlers look up the post through getBindingAdapterPosition when clicked rather than keeping
     * the bind-time position, so they stay right after inserts or moves and ignore NO_POSITION
     * while a row is being removed.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof PostViewHolder)) {
            return;
        }

        PostViewHolder postHolder = (PostViewHolder) holder;
        FeedPost post = posts.get(position);
        Context context = postHolder.itemView.getContext();
        // Runs for every row, so a reused holder that last showed the wall controls at position 0
        // has them hidden again.
        bindWallControls(postHolder, position);

        String authorName = post.getAuthorName();
        // Without a name, the author's id is formatted into the author_id string.
        if (TextUtils.isEmpty(authorName)) {
            authorName = context.getString(R.string.author_id, post.getFromId());
        }
        postHolder.authorView.setText(OpenVkEmoji.apply(context, authorName));
        VerifiedBadge.apply(postHolder.authorView, post.isAuthorVerified(),
                ContextCompat.getColor(context, R.color.mizzle_link));
        // The listener field is read at click time, so one set later through
        // setOnAuthorClickListener still applies, while the post is the one captured at bind time.
        android.view.View.OnClickListener authorClick = v -> {
            if (this.authorClickListener != null) {
                this.authorClickListener.onAuthorClick(post.getFromId());
            }
        };
        postHolder.authorView.setOnClickListener(authorClick);
        postHolder.avatarImage.setOnClickListener(authorClick);
        postHolder.avatarView.setOnClickListener(authorClick);

        bindAvatar(postHolder, post.getAuthorPhotoUrl());

        CharSequence postDate = formatPostDate(context, post.getDate());
        // The pinned wording is used only while a wall filter listener is set; elsewhere pinned
        // posts show the plain date.
        postHolder.dateView.setText(post.isPinned() && wallFilterChangedListener != null
                ? context.getString(R.string.post_pinned_date, postDate)
                : postDate);
        bindPostSource(postHolder.postSourceIcon, post.getPostSourcePlatform());
        boolean hasText = !TextUtils.isEmpty(post.getText());
        postHolder.textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // An empty string is bound when there is no text, so a reused TextView does not keep the
        // previous post's content.
        OpenVkRichText.bind(postHolder.textView, hasText ? post.getText() : "");
        bindRepost(postHolder, post);
        bindPlace(postHolder, post.getPlace());
        bindPhotos(postHolder, post);
        // A vote reports the post at the holder's current position, and is dropped when the poll
        // listener is null or the row has no position.
        postHolder.pollView.bind(post.getPoll(), (poll, answerIds) -> {
            int currentPosition = postHolder.getBindingAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION || pollVoteListener == null) {
                return;
            }
            pollVoteListener.onPollVote(posts.get(currentPosition), poll, answerIds);
        });
        bindSource(postHolder, post);
        bindLike(postHolder, post);

        postHolder.likeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = postHolder.getBindingAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                likeClickListener.onLikeClick(posts.get(currentPosition), currentPosition);
            }
        });
        postHolder.moreAction.setOnClickListener(action -> {
            int currentPosition = postHolder.getBindingAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION) {
                moreClickListener.onMoreClick(posts.get(currentPosition), action);
            }
        });
        postHolder.commentAction.setOnClickListener(action -> {
            int currentPosition = postHolder.getBindingAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION) {
                commentClickListener.onCommentClick(posts.get(currentPosition), postHolder.itemView);
            }
        });

        postHolder.commentsView.setText(context.getString(R.string.post_comments,
                post.getComments()));
        postHolder.repostsView.setText(context.getString(R.string.post_reposts,
                post.getReposts()));
    }

    /**
     * Only row 0 with a wall filter listener shows the controls; the progress and count views are
     * hidden whenever the controls are.
     */
    private void bindWallControls(PostViewHolder holder, int position) {
        boolean visible = wallFilterChangedListener != null && position == 0;
        holder.wallControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.wallProgress.setVisibility(visible && wallLoading ? View.VISIBLE : View.GONE);
        holder.wallCountView.setVisibility(visible && wallCount >= 0 ? View.VISIBLE : View.GONE);
        if (visible && wallCount >= 0) {
            holder.wallCountView.setText(holder.itemView.getContext().getString(R.string.profile_wall_count, wallCount));
        }
        if (!visible) {
            return;
        }

        // The owner tab's text is set on every bind, so a label changed through setWallOwnerLabel
        // reaches a holder that already exists.
        TabLayout.Tab ownerTab = holder.wallTabs.getTabAt(1);
        if (ownerTab != null) {
            ownerTab.setText(wallOwnerLabel);
        }
        int selectedIndex = ownerOnly ? 1 : 0;
        TabLayout.Tab selected = holder.wallTabs.getTabAt(selectedIndex);
        // Selecting a tab in code fires onTabSelected, which calls selectWallFilter; since
        // ownerOnly already matches the tab, it returns at once, so state is not changed and no
        // rebind loop starts.
        if (selected != null && !selected.isSelected()) {
            selected.select();
        }
    }

    /**
     * The order is state first, then a rebind of row 0, then the listener, so any call the
     * listener makes back into getWallFilter already sees the new value.
     */
    private void selectWallFilter(boolean ownerOnly) {
        if (this.ownerOnly == ownerOnly) {
            return;
        }
        this.ownerOnly = ownerOnly;
        if (!posts.isEmpty()) {
            notifyItemChanged(0);
        }
        wallFilterChangedListener.onWallFilterChanged(ownerOnly);
    }

    private void bindPhotos(PostViewHolder holder, FeedPost post) {
        bindPhotoGrid(holder.photosView, post.getPhotos(), post.getAuthorName(),
                post.getAuthorPhotoUrl(), post.getDate());
    }

    /**
     * The platform name is lowercased with Locale.US, so matching does not depend on the device
     * locale; for example "IPad" becomes "ipad" and gets the iPhone icon. Empty or unknown names
     * clear the icon and hide the view.
     */
    private static void bindPostSource(ImageView view, String platform) {
        int icon = 0;
        if (!TextUtils.isEmpty(platform)) {
            switch (platform.toLowerCase(Locale.US)) {
                case "android":
                    icon = R.drawable.ic_post_source_android;
                    break;
                case "iphone":
                case "ipad":
                    icon = R.drawable.ic_post_source_iphone;
                    break;
                case "wphone":
                case "windows_phone":
                    icon = R.drawable.ic_post_source_wphone;
                    break;
                case "mobile":
                    icon = R.drawable.ic_post_source_mobile;
                    break;
                case "api":
                    icon = R.drawable.ic_post_source_api;
                    break;
                default:
                    break;
            }
        }
        if (icon == 0) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setImageResource(icon);
        // Tints the icon with the secondary text colour through SRC_IN, which keeps its shape and
        // replaces its colours.
        view.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.mizzle_text_secondary),
                PorterDuff.Mode.SRC_IN);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Any pending loads inside the grid are cancelled first, so a request from an earlier binding
     * cannot finish into a reused view.
     */
    private void bindPhotoGrid(PhotoGridView photoGrid, List<FeedPhoto> photos,
                               String authorName, String authorPhotoUrl, long postDate) {
        ImageRequests.cancelTree(photoGrid);
        photoGrid.setPhotos(photos);

        for (int i = 0; i < photoGrid.getVisiblePhotoCount(); i++) {
            final int photoIndex = i;
            // Only the views the grid shows get a photo, but a tap opens the viewer with every
            // photo in the list, starting at the tapped index.
            final FeedPhoto photo = photos.get(i);
            final ImageView imageView = photoGrid.getPhotoView(i);
            final String photoUrl = photo.getUrl();

            // The URL tag is set before loading starts, so the async callback can compare it with
            // the view's current binding.
            imageView.setTag(photoUrl);
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<PhotoViewerItem> viewerPhotos = new ArrayList<>();

                    for (FeedPhoto currentPhoto : photos) {
                        viewerPhotos.add(new PhotoViewerItem(
                                currentPhoto.getOwnerId(),
                                currentPhoto.getId(),
                                currentPhoto.getFullUrl(),
                                currentPhoto.getOriginalUrl(),
                                currentPhoto.getLikes(),
                                currentPhoto.getComments(),
                                currentPhoto.getReposts(),
                                currentPhoto.isLiked(),
                                currentPhoto.isLikeKnown(),
                                currentPhoto.getWidth(),
                                currentPhoto.getHeight(),
                                authorName,
                                authorPhotoUrl,
                                postDate));
                    }

                    photoClickListener.onPhotoClick(viewerPhotos, photoIndex, view);
                }
            });

            // A photo without a URL leaves its view blank but still clickable.
            if (TextUtils.isEmpty(photoUrl)) {
                continue;
            }

            // A cached preview is applied at once; only a cache miss starts a network load.
            Bitmap photoBitmap = apiClient.getCachedBitmapPreview(
                    photoUrl,
                    photoPreviewWidth,
                    photoPreviewHeight);

            if (photoBitmap != null) {
                imageView.setImageBitmap(photoBitmap);
            } else {
                ImageRequests.track(imageView, apiClient.loadBitmapPreview(
                        photoUrl,
                        photoPreviewWidth,
                        photoPreviewHeight,
                        new ApiCallback<Bitmap>() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // The result is applied only if the view still carries this URL;
                                // otherwise the view was rebound or recycled and the bitmap is
                                // dropped.
                                if (photoUrl.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }

                            @Override
                            public void onFailure(ApiException exception) {
                                // Keep the photo areas empty if preview loading fails.
                            }
                        }));
            }
        }
    }

    /**
     * Fills the repost block just like the post header: fallback name, badge, avatar, date, source
     * icon, text, photos, poll, place and source.
     */
    private void bindRepost(PostViewHolder holder, FeedPost post) {
        FeedRepost repost = post.getRepost();
        if (repost == null) {
            holder.repostView.setVisibility(View.GONE);
            return;
        }

        Context context = holder.itemView.getContext();
        holder.repostView.setVisibility(View.VISIBLE);

        String authorName = repost.getAuthorName();
        if (TextUtils.isEmpty(authorName)) {
            authorName = context.getString(R.string.author_id, repost.getFromId());
        }
        holder.repostAuthorView.setText(OpenVkEmoji.apply(context, authorName));
        VerifiedBadge.apply(holder.repostAuthorView, repost.isAuthorVerified(),
                ContextCompat.getColor(context, R.color.mizzle_link));
        // A tap on the repost author reports the repost's author id, not the id of the post's
        // author.
        android.view.View.OnClickListener repostAuthorClick = v -> {
            if (authorClickListener != null) {
                authorClickListener.onAuthorClick(repost.getFromId());
            }
        };
        holder.repostAuthorView.setOnClickListener(repostAuthorClick);
        holder.repostAvatarView.setOnClickListener(repostAuthorClick);
        holder.repostAvatarImage.setOnClickListener(repostAuthorClick);
        bindAvatar(holder.repostAvatarView, holder.repostAvatarImage, repost.getAuthorPhotoUrl());
        holder.repostDateView.setText(formatPostDate(context, repost.getDate()));
        bindPostSource(holder.repostSourceIcon, repost.getPostSourcePlatform());

        boolean hasText = !TextUtils.isEmpty(repost.getText());
        holder.repostTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        OpenVkRichText.bind(holder.repostTextView, hasText ? repost.getText() : "");

        bindPhotoGrid(holder.repostPhotosView, repost.getPhotos(), repost.getAuthorName(),
                repost.getAuthorPhotoUrl(), repost.getDate());
        // A vote in the repost's poll reports the outer post at this row together with the
        // repost's poll and the chosen answers.
        holder.repostPollView.bind(repost.getPoll(), (poll, answerIds) -> {
            int currentPosition = holder.getBindingAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION || pollVoteListener == null) {
                return;
            }
            pollVoteListener.onPollVote(posts.get(currentPosition), poll, answerIds);
        });
        bindPlace(holder.repostPlaceView, repost.getPlace());
        bindSource(holder.repostSourceView, repost.getSourceName(), repost.getSourceLink());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (!(holder instanceof PostViewHolder)) {
            return;
        }
        PostViewHolder postHolder = (PostViewHolder) holder;
        // Each payload applies, also when two were merged. PAYLOAD_POLL rebinds the poll and the
        // repost block, whose poll reports its votes with this row's post, and PAYLOAD_LIKE rebinds
        // the like row. An empty list falls through to a full bind.
        if (!payloads.isEmpty()) {
            if (payloads.contains(PAYLOAD_POLL)) {
                FeedPost post = posts.get(position);
                postHolder.pollView.bind(post.getPoll(), (poll, answerIds) -> {
                    int currentPosition = postHolder.getBindingAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION || pollVoteListener == null) {
                        return;
                    }
                    pollVoteListener.onPollVote(posts.get(currentPosition), poll, answerIds);
                });
                bindRepost(postHolder, post);
            }
            if (payloads.contains(PAYLOAD_LIKE)) {
                bindLike(postHolder, posts.get(position));
            }
            return;
        }
        // The base adapter sends a bind with payloads to the two-argument onBindViewHolder, so
        // this path does a full bind.
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * A pending like is shown as not liked and the button is disabled; for example liked true and
     * pending true gives the grey count, the outline icon and no taps until a later PAYLOAD_LIKE
     * rebind.
     */
    private void bindLike(PostViewHolder holder, FeedPost post) {
        Context context = holder.itemView.getContext();
        holder.likesView.setText(context.getString(R.string.post_likes,
                post.getLikes()));
        boolean liked = post.isLiked() && !post.isLikePending();
        holder.likesView.setTextColor(ContextCompat.getColor(context,
                liked ? R.color.mizzle_like : R.color.mizzle_text_secondary));
        holder.likeIcon.setImageResource(
                liked ? R.drawable.ic_post_like_active : R.drawable.ic_post_like);
        holder.likeAction.setEnabled(!post.isLikePending());
    }

    private void bindPlace(PostViewHolder holder, FeedPlace place) {
        bindPlace(holder.placeView, place);
    }

    /**
     * With no place the view is hidden and its click listener cleared, so a reused row cannot open
     * the previous post's place.
     */
    private void bindPlace(TextView placeView, FeedPlace place) {
        if (place == null) {
            placeView.setVisibility(View.GONE);
            placeView.setOnClickListener(null);
            return;
        }

        // A place without a name gets the generic post_place label.
        String title = TextUtils.isEmpty(place.getName())
                ? placeView.getContext().getString(R.string.post_place)
                : place.getName();
        placeView.setText(OpenVkEmoji.apply(placeView.getContext(), title));
        placeView.setVisibility(View.VISIBLE);
        placeView.setOnClickListener(view -> openPlace(view.getContext(), place));
    }

    private void bindSource(PostViewHolder holder, FeedPost post) {
        bindSource(holder.sourceView, post.getSourceName(), post.getSourceLink());
    }

    /**
     * The link stands in as the title when there is no source name, and the view is hidden only
     * when both are empty.
     */
    private void bindSource(TextView sourceView, String sourceName, String link) {
        String title = TextUtils.isEmpty(sourceName) ? link : sourceName;
        if (TextUtils.isEmpty(title)) {
            sourceView.setVisibility(View.GONE);
            sourceView.setOnClickListener(null);
            return;
        }

        Context context = sourceView.getContext();
        // The prefix is the post_source string formatted with an empty argument and coloured
        // secondary; the exclusive span does not grow, so the title appended after it keeps the
        // default colour.
        String prefix = context.getString(R.string.post_source, "");
        SpannableStringBuilder text = new SpannableStringBuilder(prefix);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                        R.color.mizzle_text_secondary)),
                0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(OpenVkEmoji.apply(context, title));

        sourceView.setText(text);
        sourceView.setVisibility(View.VISIBLE);
        // A source with a name but no link is shown but not clickable.
        sourceView.setOnClickListener(TextUtils.isEmpty(link)
                ? null
                : view -> openUri(view.getContext(), Uri.parse(link), R.string.open_source_error));
    }

    /**
     * With coordinates "55.75,37.61" and name "Park", the URI is geo:55.75,37.61 with the encoded
     * query "55.75,37.61(Park)". Without coordinates it is geo:0,0 with the name as the query, and
     * an empty query when both are empty.
     */
    private void openPlace(Context context, FeedPlace place) {
        String coordinates = place.getCoordinates();
        String label = TextUtils.isEmpty(place.getName()) ? coordinates : place.getName();
        Uri uri;
        if (TextUtils.isEmpty(coordinates)) {
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(label));
        } else {
            uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
        }
        openUri(context, uri, R.string.open_place_error);
    }

    /**
     * The in-app router gets the URI first; an external app is tried only if the router declines,
     * and the error toast appears only when both fail.
     */
    private void openUri(Context context, Uri uri, int errorRes) {
        if (OpenVkLinkRouter.open(context, uri)) {
            return;
        }
        if (!ExternalLinkOpener.open(context, uri)) {
            Toast.makeText(context, errorRes,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Post dates are in seconds, and multiplying by 1000L gives milliseconds for Date. A post from
     * the same calendar day, by the device's time zone, shows only the time; one from yesterday or
     * earlier shows the date and the time.
     */
    private String formatPostDate(Context context, long date) {
        Date postDate = new Date(date * 1000L);
        Calendar postCalendar = Calendar.getInstance();
        postCalendar.setTime(postDate);
        Calendar currentCalendar = Calendar.getInstance();
        CharSequence time = timeFormat.format(postDate);

        if (postCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && postCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
            return time.toString();
        }
        return context.getString(R.string.post_date_time, dateFormat.format(postDate), time);
    }

    private void bindAvatar(PostViewHolder holder, String avatarUrl) {
        bindAvatar(holder.avatarView, holder.avatarImage, avatarUrl);
    }

    /**
     * Each bind cancels the view's previous request and resets it to the placeholder before
     * loading, so a failed or empty URL leaves the placeholder and not a stale avatar.
     */
    private void bindAvatar(TextView avatarView, ImageView avatarImage, String avatarUrl) {
        ImageRequests.cancel(avatarImage);
        avatarImage.setImageResource(R.drawable.camera_200);
        avatarImage.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
        avatarImage.setTag(avatarUrl);
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }

        Bitmap avatarBitmap = apiClient.getCachedBitmap(avatarUrl);
        if (avatarBitmap != null) {
            avatarImage.setImageDrawable(new CircleBitmapDrawable(avatarBitmap));
            avatarImage.setVisibility(View.VISIBLE);
            return;
        }

        ImageRequests.track(avatarImage, apiClient.loadBitmap(avatarUrl, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // As with photos, a bitmap is applied only while the view is still tagged with
                // this URL.
                if (avatarUrl.equals(avatarImage.getTag())) {
                    avatarImage.setImageDrawable(new CircleBitmapDrawable(bitmap));
                    avatarImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                // Keep the placeholder avatar if loading fails.
            }
        }));
    }

    /**
     * Cancels every tracked image request under the row and clears the avatar tags, so a late
     * callback compares its URL with null and is dropped.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof PostViewHolder) {
            PostViewHolder postHolder = (PostViewHolder) holder;
            ImageRequests.cancelTree(postHolder.itemView);
            postHolder.avatarImage.setImageDrawable(null);
            postHolder.avatarImage.setTag(null);
            postHolder.repostAvatarImage.setImageDrawable(null);
            postHolder.repostAvatarImage.setTag(null);
            postHolder.photosView.clearImages();
            postHolder.repostPhotosView.clearImages();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // Adds the loading row after the last post only while loadingMore is true.
        return posts.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the posts is the loading row.
        return position < posts.size() ? TYPE_POST : TYPE_LOADING;
    }

    /**
     * Null or empty names give "?"; otherwise the first char is uppercased in the default locale,
     * so "anna" gives "A".
     */
    private static String firstLetter(String authorName) {
        if (TextUtils.isEmpty(authorName)) {
            return "?";
        }

        return authorName.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    interface OnPhotoClickListener {
        /**
         * startIndex is the tapped view's index in the grid, which is also its index in the full
         * photos list.
         */
        void onPhotoClick(ArrayList<PhotoViewerItem> photos, int startIndex, View view);
    }

    interface OnLikeClickListener {
        /**
         * The position is the adapter position at click time, suitable for notifyLikeChanged(int).
         */
        void onLikeClick(FeedPost post, int position);
    }

    interface OnMoreClickListener {
        /**
         * The anchor is the tapped more view.
         */
        void onMoreClick(FeedPost post, View anchor);
    }

    interface OnCommentClickListener {
        /**
         * The anchor is the whole row view, not the comment button.
         */
        void onCommentClick(FeedPost post, View anchor);
    }

    interface OnPollVoteListener {
        /**
         * The post is always the row's own post, even when the poll belongs to its repost.
         */
        void onPollVote(FeedPost post, FeedPoll poll, List<Long> answerIds);
    }

    interface OnAuthorClickListener {
        void onAuthorClick(long authorId);
    }

    interface OnWallFilterChangedListener {
        /**
         * True when the owner tab was selected, false for the all tab.
         */
        void onWallFilterChanged(boolean ownerOnly);
    }

    static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * An inner class, so its tab listener can call selectWallFilter on the adapter that created
     * it.
     */
    final class PostViewHolder extends RecyclerView.ViewHolder {
        private final TextView authorView;
        private final TextView avatarView;
        private final ImageView avatarImage;
        private final TextView dateView;
        private final ImageView postSourceIcon;
        private final TextView textView;
        private final TextView placeView;
        private final PhotoGridView photosView;
        private final PollView pollView;
        private final TextView sourceView;
        private final TextView likesView;
        private final View likeAction;
        private final View moreAction;
        private final ImageView likeIcon;
        private final TextView commentsView;
        private final View commentAction;
        private final TextView repostsView;

        private final View repostView;
        private final TextView repostAuthorView;
        private final TextView repostAvatarView;
        private final ImageView repostAvatarImage;
        private final TextView repostDateView;
        private final ImageView repostSourceIcon;
        private final TextView repostTextView;
        private final PhotoGridView repostPhotosView;
        private final PollView repostPollView;
        private final TextView repostPlaceView;
        private final TextView repostSourceView;
        private final View wallControls;
        private final View wallProgress;
        private final TextView wallCountView;
        private final TabLayout wallTabs;

        PostViewHolder(View itemView) {
            super(itemView);
            authorView = itemView.findViewById(R.id.post_author);
            avatarView = itemView.findViewById(R.id.post_avatar);
            avatarImage = itemView.findViewById(R.id.post_avatar_image);
            dateView = itemView.findViewById(R.id.post_date);
            postSourceIcon = itemView.findViewById(R.id.post_source_icon);
            textView = itemView.findViewById(R.id.post_text);
            placeView = itemView.findViewById(R.id.post_place);
            photosView = itemView.findViewById(R.id.post_photos);
            pollView = itemView.findViewById(R.id.post_poll);
            sourceView = itemView.findViewById(R.id.post_source);
            likesView = itemView.findViewById(R.id.post_likes);
            likeAction = itemView.findViewById(R.id.post_like_action);
            moreAction = itemView.findViewById(R.id.post_more_action);
            likeIcon = itemView.findViewById(R.id.post_like_icon);
            commentsView = itemView.findViewById(R.id.post_comments);
            commentAction = itemView.findViewById(R.id.post_comment_action);
            repostsView = itemView.findViewById(R.id.post_reposts);
            repostView = itemView.findViewById(R.id.post_repost);
            repostAuthorView = itemView.findViewById(R.id.repost_author);
            repostAvatarView = itemView.findViewById(R.id.repost_avatar);
            repostAvatarImage = itemView.findViewById(R.id.repost_avatar_image);
            repostDateView = itemView.findViewById(R.id.repost_date);
            repostSourceIcon = itemView.findViewById(R.id.repost_source_icon);
            repostTextView = itemView.findViewById(R.id.repost_text);
            repostPhotosView = itemView.findViewById(R.id.repost_photos);
            repostPollView = itemView.findViewById(R.id.repost_poll);
            repostPlaceView = itemView.findViewById(R.id.repost_place);
            repostSourceView = itemView.findViewById(R.id.repost_source);
            wallControls = itemView.findViewById(R.id.profile_wall_controls);
            wallProgress = itemView.findViewById(R.id.profile_wall_progress);
            wallCountView = itemView.findViewById(R.id.profile_wall_count);
            wallTabs = itemView.findViewById(R.id.profile_wall_tabs);
            // Tab index 0 is "all" and index 1 is "owner"; bindWallControls and the tab listener
            // both rely on this order.
            wallTabs.addTab(wallTabs.newTab().setText(R.string.profile_wall_all));
            wallTabs.addTab(wallTabs.newTab().setText(R.string.profile_wall_owner));
            // The listener is added after both tabs, so the automatic selection of the first added
            // tab does not reach selectWallFilter.
            wallTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Position 1 means owner posts only; reselecting or unselecting a tab changes
                    // nothing.
                    selectWallFilter(tab.getPosition() == 1);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }
    }
}
