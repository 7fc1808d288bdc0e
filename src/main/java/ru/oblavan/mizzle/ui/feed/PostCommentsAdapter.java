/*
 * Shows a post's comments as a single card at adapter position 0, with an optional loading row at
 * position 1 while more comments are being fetched. Callers push data through replaceAll or
 * appendAll, which clear the loading row and redraw the card. setLoading adds or removes the
 * second row. Each bind of the card throws away its old comment rows and inflates a fresh row per
 * comment. Avatars and photos come from the API client's bitmap cache or from an async load
 * tracked by ImageRequests. The load callbacks check the view's tag, so a late result for a
 * rebound view is dropped. All taps are forwarded to the Listener.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

final class PostCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every user action from a comment row. The adapter only renders, so replying,
     * opening the author, liking and opening photos are all up to the implementer.
     */
    interface Listener {
        void onReply(PostComment comment);
        void onAuthor(PostComment comment);
        void onLike(PostComment comment);
        void onPhoto(ArrayList<PhotoViewerItem> photos, int index, View sourceView);
    }

    /**
     * Position 0 is always the card and position 1 is always the loading row, as getItemViewType
     * shows.
     */
    private static final int TYPE_CARD = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    private final OpenVkApiClient apiClient;
    private final Listener listener;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    /**
     * Comments in display order. totalCount can exceed this list's size when more comments exist
     * than are loaded.
     */
    private final List<PostComment> comments = new ArrayList<>();
    private int totalCount;
    /**
     * Mirrors whether the loading row at position 1 currently exists; getItemCount reads it.
     */
    private boolean loading;

    PostCommentsAdapter(Context context, OpenVkApiClient apiClient, Listener listener) {
        this.context = context;
        this.apiClient = apiClient;
        this.listener = listener;
        // Both formats follow the device's locale and 12/24-hour setting. They are built once, so
        // a setting change is not picked up until a new adapter is created.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Loading is turned off first, so the row removal is notified before the content change. The
     * count is clamped to at least the loaded size: a total of 0 with 3 comments loaded shows 3.
     */
    void replaceAll(List<PostComment> newComments, int total) {
        setLoading(false);
        comments.clear();
        comments.addAll(newComments);
        totalCount = Math.max(total, comments.size());
        notifyItemChanged(0);
    }

    /**
     * Adds to the end with no duplicate check. Like replaceAll, it redraws the whole card, because
     * every comment lives inside item 0.
     */
    void appendAll(List<PostComment> newComments, int total) {
        setLoading(false);
        comments.addAll(newComments);
        totalCount = Math.max(total, comments.size());
        notifyItemChanged(0);
    }

    /**
     * The early return keeps insert and remove notifications paired with getItemCount. Without it,
     * a second setLoading(true) would announce an insert that the count never reflects.
     */
    void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        if (loading) {
            notifyItemInserted(1);
        } else {
            notifyItemRemoved(1);
        }
    }

    int getCommentCount() {
        return comments.size();
    }

    /**
     * Matching uses PostComment's equals. Any change rebuilds every row, since the comments are
     * not separate adapter items.
     */
    void notifyCommentChanged(PostComment comment) {
        if (comments.contains(comment)) {
            notifyItemChanged(0);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CARD) {
            return new CardHolder(inflater.inflate(R.layout.item_comments_card, parent, false));
        }
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_feed_loading, parent, false));
        }
        throw new IllegalArgumentException("Unknown comments item type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind, so only the card is handled.
        if (holder instanceof CardHolder) {
            CardHolder card = (CardHolder) holder;
            card.title.setText(formatCommentCount(totalCount));
            // Pending image loads in the old rows are cancelled before those rows are removed, so
            // no callback keeps working on detached views.
            ImageRequests.cancelTree(card.container);
            card.container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(card.container.getContext());
            // Every bind inflates one row per comment. The cost grows with the comment count, and
            // no rows are reused.
            for (int i = 0; i < comments.size(); i++) {
                View commentView = inflater.inflate(R.layout.item_post_comment, card.container, false);
                CommentHolder commentHolder = new CommentHolder(commentView);
                PostComment comment = comments.get(i);
                // The last flag hides the divider under the final row only.
                bindComment(commentHolder, comment, i == comments.size() - 1);
                card.container.addView(commentView);
            }
        }
    }

    private void bindComment(CommentHolder holder, PostComment comment, boolean last) {
        holder.author.setText(OpenVkEmoji.apply(context, comment.getAuthorName()));
        holder.date.setText(formatDate(comment.getDate()));
        bindCommentText(holder.text, comment);

        // Tapping the reply label or anywhere else on the row both start a reply.
        holder.reply.setOnClickListener(v -> listener.onReply(comment));
        holder.itemView.setOnClickListener(v -> listener.onReply(comment));
        holder.author.setOnClickListener(v -> listener.onAuthor(comment));
        holder.avatarImage.setOnClickListener(v -> listener.onAuthor(comment));
        holder.avatarLetter.setOnClickListener(v -> listener.onAuthor(comment));
        holder.like.setOnClickListener(v -> listener.onLike(comment));

        // While a like request is pending, the icon and color show the unliked state and the
        // button is disabled, whatever isLiked returns.
        boolean liked = comment.isLiked() && !comment.isLikePending();
        holder.likeIcon.setImageResource(liked ? R.drawable.ic_post_like_active : R.drawable.ic_post_like);
        // A zero count shows an empty label rather than "0".
        holder.likeCount.setText(comment.getLikes() > 0 ? String.valueOf(comment.getLikes()) : "");
        holder.likeCount.setTextColor(ContextCompat.getColor(context,
                liked ? R.color.mizzle_like : R.color.mizzle_text_secondary));
        holder.like.setEnabled(!comment.isLikePending());
        holder.divider.setVisibility(last ? View.GONE : View.VISIBLE);
        bindAvatar(holder, comment.getAuthorPhotoUrl());
        bindPhotos(holder, comment);
    }

    /**
     * PhotoGridView decides how many photos are visible, and only those get an image and a click
     * handler. The viewer list built on click contains every photo, so the viewer can page past
     * the ones shown in the grid.
     */
    private void bindPhotos(CommentHolder holder, PostComment comment) {
        List<FeedPhoto> photos = comment.getPhotos();
        holder.photos.setPhotos(photos);
        for (int i = 0; i < holder.photos.getVisiblePhotoCount(); i++) {
            int photoIndex = i;
            FeedPhoto photo = photos.get(photoIndex);
            ImageView imageView = holder.photos.getPhotoView(photoIndex);
            String url = photo.getUrl();
            // The URL tag lets the load callback confirm the view still belongs to this photo.
            imageView.setTag(url);
            // Clears the previous image so a reused view shows nothing until this load finishes.
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(v -> {
                ArrayList<PhotoViewerItem> items = new ArrayList<>();
                for (FeedPhoto item : photos) {
                    items.add(new PhotoViewerItem(item.getOwnerId(), item.getId(), item.getFullUrl(), item.getOriginalUrl(),
                            item.getLikes(), item.getComments(), item.getReposts(), item.isLiked(),
                            item.isLikeKnown(), item.getWidth(), item.getHeight(),
                            comment.getAuthorName(), comment.getAuthorPhotoUrl(), comment.getDate()));
                }
                listener.onPhoto(items, photoIndex, v);
            });
            // An empty URL leaves the view blank but still clickable.
            if (!TextUtils.isEmpty(url)) {
                Bitmap cached = apiClient.getCachedBitmap(url);
                if (cached != null) {
                    imageView.setImageBitmap(cached);
                } else {
                    ImageRequests.track(imageView, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap value) {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(value);
                            }
                        }

                        // Failures are ignored; the view simply stays blank.
                        @Override
                        public void onFailure(ApiException exception) {
                        }
                    }));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return 1 + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_CARD : TYPE_LOADING;
    }

    /**
     * Cancels any earlier request for this view and resets it to the placeholder before loading.
     * The letter view ends up hidden on every path.
     */
    private void bindAvatar(CommentHolder holder, String url) {
        ImageRequests.cancel(holder.avatarImage);
        holder.avatarImage.setTag(url);
        holder.avatarImage.setImageResource(R.drawable.camera_200);
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarLetter.setVisibility(View.GONE);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            showAvatar(holder, cached);
            return;
        }

        ImageRequests.track(holder.avatarImage, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap value) {
                // Skips the result if the view was rebound to another URL while loading.
                if (url.equals(holder.avatarImage.getTag())) {
                    showAvatar(holder, value);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        }));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Cancels the whole subtree, which covers the avatar and photo loads of every nested
        // comment row in the card.
        ImageRequests.cancelTree(holder.itemView);
        super.onViewRecycled(holder);
    }

    private void showAvatar(CommentHolder holder, Bitmap bitmap) {
        holder.avatarImage.setImageDrawable(new CircleBitmapDrawable(bitmap));
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarLetter.setVisibility(View.GONE);
    }

    /**
     * The value is in Unix seconds and is converted to milliseconds; for example, 1700000000
     * becomes 1700000000000. If the date falls on the same year and day of year as now, in the
     * default time zone, only the time is shown. Otherwise the date and time are joined through a
     * string resource.
     */
    private String formatDate(long unixTime) {
        Date date = new Date(unixTime * 1000L);
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar now = Calendar.getInstance();
        if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(date);
        }
        return context.getString(R.string.post_date_time, dateFormat.format(date), timeFormat.format(date));
    }

    /**
     * Picks among three plural forms using the last one and two digits. Counts of 1, 21 and 101
     * use "one", while 11 does not. Counts of 2–4, 22 and 34 use "few", except 12–14. Counts such
     * as 0, 5–20 and 25 use "many". abs keeps negative counts from producing negative remainders.
     */
    private String formatCommentCount(int count) {
        int mod10 = Math.abs(count) % 10;
        int mod100 = Math.abs(count) % 100;
        int resId;
        if (mod10 == 1 && mod100 != 11) {
            resId = R.string.comments_count_one;
        } else if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            resId = R.string.comments_count_few;
        } else {
            resId = R.string.comments_count_many;
        }
        return context.getString(resId, count);
    }

    /**
     * With no reply target, the text is bound as is. Otherwise the source is the reply name, then
     * ", " and the text when it is present. For example, name "abcd" with text "ok" gives "abcd,
     * ok". The first replyName.length() characters of the bound result are then colored as a link,
     * here "abcd".
     */
    private void bindCommentText(TextView textView, PostComment comment) {
        String replyName = comment.getReplyToAuthorName();
        if (TextUtils.isEmpty(replyName)) {
            OpenVkRichText.bind(textView, comment.getText());
            return;
        }
        StringBuilder source = new StringBuilder(replyName);
        if (!TextUtils.isEmpty(comment.getText())) {
            source.append(", ").append(comment.getText());
        }
        OpenVkRichText.bind(textView, source.toString());
        CharSequence built = textView.getText();
        // The color span is added only when the rich-text binding left a Spannable in the view.
        if (built instanceof Spannable) {
            ((Spannable) built).setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mizzle_link)),
                    0,
                    replyName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Returns "?" for a null or empty value. Otherwise it returns the first character upper-cased
     * in the default locale, so "max" gives "M".
     */
    private static String firstLetter(String value) {
        return TextUtils.isEmpty(value) ? "?" : value.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Holds the card's title and the container that each bind empties and refills.
     */
    private static final class CardHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final LinearLayout container;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.comments_section_title);
            container = itemView.findViewById(R.id.comments_container);
        }
    }

    /**
     * Created fresh for each comment row during a card bind, and never handed to RecyclerView. It
     * only groups the row's views.
     */
    private static final class CommentHolder extends RecyclerView.ViewHolder {
        private final TextView avatarLetter;
        private final ImageView avatarImage;
        private final TextView author;
        private final TextView date;
        private final TextView text;
        private final TextView reply;
        private final PhotoGridView photos;
        private final View like;
        private final ImageView likeIcon;
        private final TextView likeCount;
        private final View divider;

        CommentHolder(@NonNull View itemView) {
            super(itemView);
            avatarLetter = itemView.findViewById(R.id.comment_avatar);
            avatarImage = itemView.findViewById(R.id.comment_avatar_image);
            author = itemView.findViewById(R.id.comment_author);
            date = itemView.findViewById(R.id.comment_date);
            text = itemView.findViewById(R.id.comment_text);
            reply = itemView.findViewById(R.id.comment_reply);
            photos = itemView.findViewById(R.id.comment_photos);
            like = itemView.findViewById(R.id.comment_like_action);
            likeIcon = itemView.findViewById(R.id.comment_like_icon);
            likeCount = itemView.findViewById(R.id.comment_like_count);
            divider = itemView.findViewById(R.id.comment_divider);
        }
    }

    /**
     * The loading row uses a fixed layout and needs no binding.
     */
    private static final class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
