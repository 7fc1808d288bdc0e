/*
 * Shows one photo as a feed-style header card above a paged list of its comments, with a composer
 * for new comments and replies. onCreate checks the photo extra and the active session, then
 * builds the toolbar, the list and the composer before starting the first load. Scrolling to the
 * bottom appends further pages through the shared PaginationState, whose generation numbers let
 * late responses be dropped. Likes on the header photo or on a comment update the screen at once
 * and revert on failure. totalComments is mirrored into the photo, the header post and the
 * activity result.
 */
package ru.oblavan.mizzle.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.api.PaginationState;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.DrawerGestureActivity;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmojiPopup;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

public final class PhotoCommentsActivity extends DrawerGestureActivity {
    /**
     * Request code that open passes to startActivityForResult; the caller matches it when the
     * result arrives.
     */
    public static final int REQUEST_PHOTO_COMMENTS = 411;
    public static final String RESULT_OWNER_ID = "result_owner_id";
    public static final String RESULT_PHOTO_ID = "result_photo_id";
    /**
     * Extra keys written by updateResult whenever the comment count may have changed, always under
     * RESULT_OK.
     */
    public static final String RESULT_COMMENT_COUNT = "result_comment_count";

    private static final String EXTRA_PHOTO = "photo";
    /**
     * Number of comments requested per load; it is also passed to completePage together with the
     * number actually received.
     */
    private static final int PAGE_SIZE = 30;
    // Reply mention such as "[id1|Name], " at the start of the composer text.
    private static final Pattern LEADING_MENTION =
            Pattern.compile("^\\[(?:id|club)-?\\d+\\|[^\\]]+]\\s*,?\\s*");

    /**
     * Shared by the scroll listener and loadComments: begin hands out a generation that each
     * callback passes back to completePage or fail, which return false when the response must be
     * ignored.
     */
    private final PaginationState pages = new PaginationState();
    private PhotoViewerItem photo;
    private FeedPost photoPost;
    private AccountStore.Session session;
    private OpenVkApiClient apiClient;
    private CommentRepository commentRepository;
    private FeedAdapter photoAdapter;
    private PostCommentsAdapter commentsAdapter;
    private RecyclerView recyclerView;
    private EditText composer;
    private ImageButton sendButton;
    /**
     * True while a send request is in flight; it blocks a second send and keeps the send button
     * disabled.
     */
    private boolean sending;
    /**
     * Set after a successful send so that the following reload scrolls to the end; cleared by that
     * load's success or failure.
     */
    private boolean scrollAfterLoad;
    /**
     * Seeded from the photo; it only grows, by the max in loadComments or by one per sent comment.
     */
    private int totalComments;

    /**
     * Uses startActivityForResult so the caller receives the updated comment count.
     */
    public static void open(Activity activity, PhotoViewerItem photo) {
        Intent intent = new Intent(activity, PhotoCommentsActivity.class);
        intent.putExtra(EXTRA_PHOTO, photo);
        activity.startActivityForResult(intent, REQUEST_PHOTO_COMMENTS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = getIntent().getParcelableExtra(EXTRA_PHOTO);
        // A zero owner or photo id counts as invalid; finishing here leaves apiClient null, which
        // onDestroy checks for.
        if (photo == null || photo.getOwnerId() == 0 || photo.getPhotoId() == 0) {
            finish();
            return;
        }
        session = new AccountStore(this).getActiveSession();
        if (session == null) {
            finish();
            return;
        }
        // Seeded so the header shows a count before the first page arrives.
        totalComments = photo.getComments();
        apiClient = new OpenVkApiClient(this);
        commentRepository = new CommentRepository(this, apiClient, session);
        // The configure steps look up views from this layout, and loadComments needs
        // commentsAdapter from configureList, so this order is required.
        setContentView(R.layout.activity_post_comments);
        configureToolbar();
        configureList();
        configureComposer();
        loadComments(false);
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.comments_toolbar);
        toolbar.setTitle(R.string.comments_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void configureList() {
        recyclerView = findViewById(R.id.comments_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        photoPost = FeedPost.forPhoto(photo);
        // Liking the header toggles the photo like, tapping a photo opens the viewer and the
        // comment action focuses the composer; the menu and poll callbacks do nothing here.
        photoAdapter = new FeedAdapter(
                this,
                apiClient,
                (post, position) -> toggleHeaderPhotoLike(post),
                (photos, position, sourceView) ->
                        PhotoViewerActivity.open(this, photos, position, sourceView),
                (post, anchor) -> { },
                (post, sourceCard) -> focusComposer(),
                (post, poll, answerIds) -> { }
        );
        photoAdapter.replaceAll(Collections.singletonList(photoPost));
        photoAdapter.setOnAuthorClickListener(ownerId -> ProfileNavigator.open(this, ownerId));

        commentsAdapter = new PostCommentsAdapter(this, apiClient, new PostCommentsAdapter.Listener() {
            @Override
            public void onReply(PostComment comment) {
                startReply(comment);
            }

            @Override
            public void onLike(PostComment comment) {
                toggleCommentLike(comment);
            }

            @Override
            public void onPhoto(ArrayList<PhotoViewerItem> allPhotos, int position, View source) {
                PhotoViewerActivity.open(PhotoCommentsActivity.this, allPhotos, position, source);
            }

            @Override
            public void onAuthor(PostComment comment) {
                ProfileNavigator.open(PhotoCommentsActivity.this, comment.getFromId());
            }
        });
        // The ConcatAdapter puts the single header row at position 0, which is why header
        // refreshes notify item 0.
        recyclerView.setAdapter(new ConcatAdapter(photoAdapter, commentsAdapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView listView, int dx, int dy) {
                // Only downward scrolls count, and never while a load runs or when no pages
                // remain; a list that cannot scroll further down has reached the bottom.
                if (dy <= 0 || pages.isLoading() || !pages.hasMore()) return;
                if (!listView.canScrollVertically(1)) loadComments(true);
            }
        });
    }

    private void configureComposer() {
        composer = findViewById(R.id.comment_composer);
        sendButton = findViewById(R.id.comment_send);
        sendButton.setOnClickListener(view -> sendComment());
        findViewById(R.id.comment_emoji).setOnClickListener(view ->
                OpenVkEmojiPopup.show(this, composer, view));
        composer.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            @Override public void afterTextChanged(Editable s) { }
        });
        updateSendButton();
    }

    private void loadComments(boolean append) {
        int generation = pages.begin(append);
        // NO_REQUEST means no load was started, so no request is made and the loading row is left
        // as it is.
        if (generation == PaginationState.NO_REQUEST) return;
        commentsAdapter.setLoading(true);
        // The offset is the number of comments already shown, so after a first page of 30 the next
        // request starts at 30; a reload starts at 0.
        int offset = append ? commentsAdapter.getCommentCount() : 0;
        commentRepository.loadPhoto(photo.getOwnerId(), photo.getPhotoId(), offset,
                PAGE_SIZE, !append, new ApiCallback<ApiPage<PostComment>>() {
                    @Override public void onSuccess(ApiPage<PostComment> page) {
                        List<PostComment> items = page.getItems();
                        // The count never drops: if the photo reported 12 and the page total is
                        // 10, totalComments stays 12.
                        totalComments = Math.max(totalComments, page.getTotal());
                        // A stale generation returns before any adapter or count is touched.
                        if (!pages.completePage(generation, items.size(), PAGE_SIZE)) return;
                        if (append) commentsAdapter.appendAll(items, totalComments);
                        else commentsAdapter.replaceAll(items, totalComments);
                        photo.setComments(totalComments);
                        photoPost.setComments(totalComments);
                        photoAdapter.notifyItemChanged(0);
                        updateResult();
                        if (scrollAfterLoad) {
                            scrollAfterLoad = false;
                            // Posting waits until the new rows are laid out, and a distance of
                            // Integer.MAX_VALUE scrolls to the very end.
                            recyclerView.post(() -> recyclerView.smoothScrollBy(0, Integer.MAX_VALUE));
                        }
                    }

                    @Override public void onFailure(ApiException error) {
                        // Responses from a superseded load are dropped without a message.
                        if (!pages.fail(generation)) return;
                        // A failed reload after a send does not scroll a later load.
                        scrollAfterLoad = false;
                        commentsAdapter.setLoading(false);
                        Snackbar.make(findViewById(R.id.post_comments_surface),
                                        getString(R.string.comments_load_error, error.getMessage()),
                                        Snackbar.LENGTH_LONG)
                                .setAction(R.string.refresh, view -> loadComments(append))
                                .show();
                    }
                });
    }

    private void focusComposer() {
        composer.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
    }

    private void toggleHeaderPhotoLike(FeedPost post) {
        // While a request is pending, further taps are ignored so requests cannot overlap.
        if (post.isLikePending()) return;
        boolean wasLiked = post.isLiked();
        int oldCount = post.getLikes();
        boolean liked = !wasLiked;
        // Optimistic update: 5 likes, not liked, becomes liked with 6.
        post.setLikeState(liked, oldCount + (liked ? 1 : -1));
        post.setLikePending(true);
        photoAdapter.notifyLikeChanged(0);
        apiClient.setPhotoLike(session.getInstance(), session.getAccessToken(),
                photo.getOwnerId(), photo.getPhotoId(), liked,
                new ApiCallback<Integer>() {
                    @Override public void onSuccess(Integer likes) {
                        // A negative value from the server means no count, so the optimistic count
                        // is kept.
                        int finalLikes = likes >= 0 ? likes : post.getLikes();
                        post.setLikeState(liked, finalLikes);
                        post.setLikePending(false);
                        // The photo item is only updated once the server confirms the change.
                        photo.setLikeState(liked, finalLikes, true);
                        photoAdapter.notifyLikeChanged(0);
                    }

                    @Override public void onFailure(ApiException error) {
                        post.setLikeState(wasLiked, oldCount);
                        post.setLikePending(false);
                        photoAdapter.notifyLikeChanged(0);
                    }
                });
    }

    private void sendComment() {
        String body = composer.getText().toString().trim();
        // Whitespace-only text is treated as empty and sends nothing.
        if (sending || TextUtils.isEmpty(body)) return;
        sending = true;
        updateSendButton();
        apiClient.createPhotoComment(session.getInstance(), session.getAccessToken(),
                photo.getOwnerId(), photo.getPhotoId(), body, new ApiCallback<Long>() {
                    @Override public void onSuccess(Long ignored) {
                        sending = false;
                        // Clearing the text fires the text watcher, which disables the send button
                        // again because the text is now empty.
                        composer.setText("");
                        hideKeyboard();
                        // Counted at once; the reload's max keeps at least this value even if the
                        // server total lags.
                        totalComments++;
                        photo.setComments(totalComments);
                        photoPost.setComments(totalComments);
                        photoAdapter.notifyItemChanged(0);
                        updateResult();
                        scrollAfterLoad = true;
                        // A full reload from offset 0 makes the new comment appear, and
                        // scrollAfterLoad brings it into view.
                        loadComments(false);
                    }

                    // The composer text is kept so the user can send again.
                    @Override public void onFailure(ApiException error) {
                        sending = false;
                        updateSendButton();
                        Snackbar.make(findViewById(R.id.post_comments_surface),
                                getString(R.string.comment_send_error, error.getMessage()),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void toggleCommentLike(PostComment comment) {
        if (comment.isLikePending()) return;
        boolean wasLiked = comment.isLiked();
        int oldCount = comment.getLikes();
        boolean liked = !wasLiked;
        comment.setLikeState(liked, oldCount + (liked ? 1 : -1));
        comment.setLikePending(true);
        commentsAdapter.notifyCommentChanged(comment);
        apiClient.setCommentLike(session.getInstance(), session.getAccessToken(),
                photo.getOwnerId(), comment.getId(), liked, new ApiCallback<Integer>() {
                    @Override public void onSuccess(Integer likes) {
                        comment.setLikeState(liked, likes >= 0 ? likes : comment.getLikes());
                        comment.setLikePending(false);
                        commentsAdapter.notifyCommentChanged(comment);
                    }

                    @Override public void onFailure(ApiException error) {
                        comment.setLikeState(wasLiked, oldCount);
                        comment.setLikePending(false);
                        commentsAdapter.notifyCommentChanged(comment);
                        Snackbar.make(findViewById(R.id.post_comments_surface),
                                R.string.like_update_error, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void startReply(PostComment comment) {
        // An existing leading mention is stripped so repeated replies replace it: "[id5|Ann], hi"
        // replying to community 7 named Cats becomes "[club7|Cats], hi".
        String body = LEADING_MENTION.matcher(composer.getText().toString()).replaceFirst("");
        // A negative author id denotes a community and is written as club with its absolute value.
        String actor = comment.getFromId() < 0
                ? "club" + Math.abs(comment.getFromId())
                : "id" + comment.getFromId();
        String mention = "[" + actor + "|" + comment.getAuthorName() + "], ";
        composer.setText(mention + body);
        // The cursor goes right after the mention, before any text that was kept.
        composer.setSelection(mention.length());
        composer.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateSendButton() {
        sendButton.setEnabled(!sending && !TextUtils.isEmpty(composer.getText().toString().trim()));
        // A disabled button is dimmed to 38% opacity.
        sendButton.setAlpha(sendButton.isEnabled() ? 1f : 0.38f);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(composer.getWindowToken(), 0);
    }

    private void updateResult() {
        Intent result = new Intent();
        result.putExtra(RESULT_OWNER_ID, photo.getOwnerId());
        result.putExtra(RESULT_PHOTO_ID, photo.getPhotoId());
        result.putExtra(RESULT_COMMENT_COUNT, totalComments);
        setResult(RESULT_OK, result);
    }

    @Override protected void onDestroy() {
        // apiClient is null when onCreate finished early, so it is only shut down when it was
        // created.
        if (apiClient != null) apiClient.shutdown();
        super.onDestroy();
    }
}
