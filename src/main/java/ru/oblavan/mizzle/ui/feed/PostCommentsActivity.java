/*
 * Shows one post above its paged comments in a single list, and lets the user comment, reply, like
 * and vote. A ConcatAdapter puts the post adapter, holding only the post at position 0, before the
 * comments adapter. Comments load in PAGE_SIZE chunks whenever the list is scrolled to its bottom.
 * PaginationState issues a generation number per load, so callbacks from superseded loads are
 * dropped. Likes and poll votes update the model at once and are corrected or rolled back when the
 * API answers. Each successful load sets a RESULT_OK intent with the post's ids and comment total
 * for the caller that started this screen with REQUEST_POST_COMMENTS.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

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

public final class PostCommentsActivity extends DrawerGestureActivity {
    /**
     * Both open overloads start the screen for a result with this code, so callers match it in
     * onActivityResult.
     */
    static final int REQUEST_POST_COMMENTS = 410;
    /**
     * Extras filled by updateResult after every successful comment load.
     */
    static final String RESULT_COMMENT_COUNT = "result_comment_count";
    static final String RESULT_OWNER_ID = "result_owner_id";
    static final String RESULT_POST_ID = "result_post_id";
    private static final String EXTRA_POST = "post";
    private static final int PAGE_SIZE = 30;
    /**
     * Same shape as the pattern in PostComment but without a capture group. It only removes an
     * existing mention from the composer before a new one is added.
     */
    private static final Pattern LEADING_MENTION =
            Pattern.compile("^\\[(?:id|club)-?\\d+\\|[^\\]]+]\\s*,?\\s*");

    private final PaginationState pages = new PaginationState();
    private OpenVkApiClient apiClient;
    private CommentRepository commentRepository;
    private AccountStore.Session session;
    private FeedPost post;
    private FeedAdapter postAdapter;
    private PostCommentsAdapter commentsAdapter;
    private EditText composer;
    private ImageButton sendButton;
    private RecyclerView recyclerView;
    /**
     * True while a comment is being sent; it blocks a second send and keeps the button disabled.
     */
    private boolean sending;
    /**
     * Set after a successful send so the reload that follows scrolls to the newest comment.
     */
    private boolean scrollAfterLoad;
    /**
     * Id of the comment being replied to, passed to createPostComment with each send; 0 after
     * clearReply.
     */
    private long replyToComment;
    /**
     * Last total reported by a load; it feeds the post's counter and the activity result.
     */
    private int totalComments;

    static void open(Fragment fragment, FeedPost post) {
        Intent intent = new Intent(fragment.requireContext(), PostCommentsActivity.class);
        intent.putExtra(EXTRA_POST, post);
        fragment.startActivityForResult(intent, REQUEST_POST_COMMENTS);
    }

    static void open(Activity activity, FeedPost post) {
        Intent intent = new Intent(activity, PostCommentsActivity.class);
        intent.putExtra(EXTRA_POST, post);
        activity.startActivityForResult(intent, REQUEST_POST_COMMENTS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a post there is nothing to show, so the screen closes before any layout or
        // client is created.
        post = (FeedPost) getIntent().getSerializableExtra(EXTRA_POST);
        if (post == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_post_comments);
        apiClient = new OpenVkApiClient(this);
        session = new AccountStore(this).getActiveSession();
        // Returns before the repository, toolbar or list are built. apiClient already exists at
        // this point, so onDestroy still shuts it down.
        if (session == null) {
            finish();
            return;
        }
        commentRepository = new CommentRepository(this, apiClient, session);
        configureToolbar();
        // The list and composer must be set up first, because loadComments uses commentsAdapter
        // and updateSendButton uses sendButton.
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
        // Post callbacks in order: like toggle, photo viewer, actions popup, comment button that
        // focuses the composer, and poll vote.
        postAdapter =
                new FeedAdapter(
                        this,
                        apiClient,
                        (post, position) -> togglePostLike(post),
                        (photos, position, sourceView) ->
                                PhotoViewerActivity.open(this, photos, position, sourceView),
                        (post, anchor) ->
                                PostActionsPopup.show(this, anchor, post, session.getInstance()),
                        (post, sourceCard) -> focusComposer(),
                        (post, poll, answerIds) -> votePoll(post, poll, answerIds));
        // The post adapter holds exactly this one item, which is why later notify calls use
        // position 0.
        postAdapter.replaceAll(Collections.singletonList(post));
        postAdapter.setOnAuthorClickListener(
                authorId -> ProfileNavigator.open(this, authorId));
        commentsAdapter =
                new PostCommentsAdapter(
                        this,
                        apiClient,
                        new PostCommentsAdapter.Listener() {
                            @Override
                            public void onReply(PostComment comment) {
                                startReply(comment);
                            }

                            @Override
                            public void onLike(PostComment comment) {
                                toggleCommentLike(comment);
                            }

                            @Override
                            public void onPhoto(
                                    ArrayList<PhotoViewerItem> photos,
                                    int position,
                                    View source) {
                                PhotoViewerActivity.open(
                                        PostCommentsActivity.this, photos, position, source);
                            }

                            @Override
                            public void onAuthor(PostComment comment) {
                                ProfileNavigator.open(
                                        PostCommentsActivity.this, comment.getFromId());
                            }
                        });
        recyclerView.setAdapter(new ConcatAdapter(postAdapter, commentsAdapter));
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(
                            RecyclerView view, int dx, int dy) {
                        // Loads the next page only while scrolling down, with no load in flight,
                        // with more pages left, and once the list cannot scroll further down.
                        if (dy > 0
                                && !pages.isLoading()
                                && pages.hasMore()
                                && !view.canScrollVertically(1)) {
                            loadComments(true);
                        }
                    }
        });
    }

    private void configureComposer() {
        composer = findViewById(R.id.comment_composer);
        sendButton = findViewById(R.id.comment_send);
        sendButton.setOnClickListener(view -> sendComment());
        findViewById(R.id.comment_emoji)
                .setOnClickListener(
                        view -> OpenVkEmojiPopup.show(this, composer, view));
        composer.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence text, int start, int count, int after) {
                        // no-op
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence text, int start, int before, int count) {
                        updateSendButton();
                    }

                    @Override
                    public void afterTextChanged(Editable text) {
                        // no-op
                    }
        });
        updateSendButton();
    }

    private void loadComments(boolean append) {
        int generation = pages.begin(append);
        // NO_REQUEST means no load was started, so the loading indicator and request are skipped.
        if (generation == PaginationState.NO_REQUEST) {
            return;
        }
        commentsAdapter.setLoading(true);
        // Appending continues from the comments already shown; for example 30 shown gives offset
        // 30. A fresh load starts at 0.
        int offset = append ? commentsAdapter.getCommentCount() : 0;
        commentRepository.loadPost(
                post.getOwnerId(),
                post.getId(),
                offset,
                PAGE_SIZE,
                !append,
                new ApiCallback<ApiPage<PostComment>>() {
                    @Override
                    public void onSuccess(ApiPage<PostComment> page) {
                        List<PostComment> values = page.getItems();
                        totalComments = page.getTotal();
                        // Returns false for a response whose generation has been superseded, and
                        // the items are then discarded.
                        if (!pages.completeOffset(
                                generation, offset, values.size(), totalComments)) {
                            return;
                        }
                        if (append) {
                            commentsAdapter.appendAll(values, totalComments);
                        } else {
                            commentsAdapter.replaceAll(values, totalComments);
                        }
                        // Keeps the post header's comment count in line with the loaded total.
                        post.setComments(totalComments);
                        postAdapter.notifyItemChanged(0);
                        updateResult();
                        if (scrollAfterLoad) {
                            scrollAfterLoad = false;
                            // Deferred with post so it runs after the adapter change is laid out.
                            // Scrolling by Integer.MAX_VALUE simply reaches the end of the list.
                            recyclerView.post(
                                    () -> recyclerView.smoothScrollBy(0, Integer.MAX_VALUE));
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        // A failure from a superseded load changes nothing on screen.
                        if (!pages.fail(generation)) {
                            return;
                        }
                        // A failed reload after a send does not scroll a later load.
                        scrollAfterLoad = false;
                        commentsAdapter.setLoading(false);
                        Snackbar.make(
                                        findViewById(R.id.post_comments_surface),
                                        getString(
                                                R.string.comments_load_error,
                                                exception.getMessage()),
                                        Snackbar.LENGTH_LONG)
                                .setAction(
                                        R.string.refresh,
                                        view -> loadComments(append))
                                .show();
                    }
        });
    }

    private void sendComment() {
        String text = composer.getText().toString().trim();
        // Trimmed text is checked, so a composer holding only spaces sends nothing.
        if (sending || TextUtils.isEmpty(text)) {
            return;
        }
        sending = true;
        updateSendButton();
        apiClient.createPostComment(
                session.getInstance(),
                session.getAccessToken(),
                post.getOwnerId(),
                post.getId(),
                text,
                replyToComment,
                new ApiCallback<Long>() {
                    @Override
                    public void onSuccess(Long commentId) {
                        sending = false;
                        // After a send, the text and reply target are cleared and the list reloads
                        // from the first page, so the new comment appears with the server's total.
                        composer.setText("");
                        clearReply();
                        hideKeyboard();
                        scrollAfterLoad = true;
                        loadComments(false);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        // The composer text is kept on failure so the user can send it again.
                        sending = false;
                        updateSendButton();
                        Snackbar.make(
                                        findViewById(R.id.post_comments_surface),
                                        getString(
                                                R.string.comment_send_error,
                                                exception.getMessage()),
                                        Snackbar.LENGTH_LONG)
                                .show();
                    }
        });
    }

    private void toggleCommentLike(PostComment comment) {
        // Taps during an in-flight like request are ignored, so the rollback values below always
        // belong to one request.
        if (comment.isLikePending()) {
            return;
        }
        boolean targetLiked = !comment.isLiked();
        boolean oldLiked = comment.isLiked();
        int oldLikes = comment.getLikes();
        // Optimistic update by one. setLikeState clamps at zero, so unliking with a count of 0
        // still shows 0.
        comment.setLikeState(
                targetLiked, oldLikes + (targetLiked ? 1 : -1));
        comment.setLikePending(true);
        commentsAdapter.notifyCommentChanged(comment);
        apiClient.setCommentLike(
                session.getInstance(),
                session.getAccessToken(),
                post.getOwnerId(),
                comment.getId(),
                targetLiked,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer confirmedLikes) {
                        comment.setLikeState(
                                targetLiked,
                                confirmedLikes >= 0
                                        ? confirmedLikes
                                        : comment.getLikes());
                        comment.setLikePending(false);
                        commentsAdapter.notifyCommentChanged(comment);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        // Restores the exact state from before the tap.
                        comment.setLikeState(oldLiked, oldLikes);
                            comment.setLikePending(false);
                            commentsAdapter.notifyCommentChanged(comment);
                            Snackbar.make(
                                    findViewById(R.id.post_comments_surface),
                                    R.string.like_update_error,
                                    Snackbar.LENGTH_LONG)
                                    .show();
                    }
        });
    }

    /**
     * Same optimistic pattern as comment likes, applied to the single post row.
     */
    private void togglePostLike(FeedPost post) {
        if (post.isLikePending()) {
            return;
        }
        boolean targetLiked = !post.isLiked();
        boolean oldLiked = post.isLiked();
        int oldLikes = post.getLikes();
        post.setLikeState(targetLiked, oldLikes + (targetLiked ? 1 : -1));
        post.setLikePending(true);
        postAdapter.notifyLikeChanged(0);
        apiClient.setPostLike(
                session.getInstance(),
                session.getAccessToken(),
                post.getOwnerId(),
                post.getId(),
                targetLiked,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer confirmedLikes) {
                        post.setLikeState(
                                targetLiked,
                                confirmedLikes >= 0
                                        ? confirmedLikes
                                        : post.getLikes());
                        post.setLikePending(false);
                        postAdapter.notifyLikeChanged(0);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        post.setLikeState(oldLiked, oldLikes);
                        post.setLikePending(false);
                        postAdapter.notifyLikeChanged(0);
                    }
        });
    }

    private void votePoll(
            FeedPost post,
            FeedPoll poll,
            List<Long> answerIds) {
        // Skips when there is no poll, a vote is already pending, or the poll does not accept
        // votes.
        if (poll == null || poll.isPending() || !poll.canVote()) {
            return;
        }
        poll.setPending(true);
        postAdapter.notifyPollChanged(post);
        apiClient.votePoll(
                session.getInstance(),
                session.getAccessToken(),
                poll.getId(),
                answerIds,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The poll's state is taken from the response rather than set locally.
                        poll.updateFromJson(response);
                        postAdapter.notifyPollChanged(post);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        poll.setPending(false);
                        postAdapter.notifyPollChanged(post);
                        Snackbar.make(
                                        findViewById(R.id.post_comments_surface),
                                        getString(
                                                R.string.poll_vote_error,
                                                exception.getMessage()),
                                        Snackbar.LENGTH_LONG)
                                .show();
                    }
        });
    }

    /**
     * Builds a mention tag for the target author, for example author -15 named "Club" gives
     * "[club15|Club], ". Any mention already at the start of the composer is replaced, so replies
     * never stack tags.
     */
    private void startReply(PostComment comment) {
        replyToComment = comment.getId();
        String rest =
                LEADING_MENTION.matcher(composer.getText().toString())
                        .replaceFirst("");
        String id =
                comment.getFromId() < 0
                        ? "club" + Math.abs(comment.getFromId())
                        : "id" + comment.getFromId();
        String mention = "[" + id + "|" + comment.getAuthorName() + "], ";
        composer.setText(mention + rest);
        // Places the cursor right after the mention, ahead of any text the user had already typed.
        composer.setSelection(mention.length());
        focusComposer();
    }

    private void clearReply() {
        replyToComment = 0;
    }

    private void focusComposer() {
        composer.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it if the system declines.
            imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(composer.getWindowToken(), 0);
        }
        composer.clearFocus();
    }

    private void updateSendButton() {
        // Enabled only when no send is running and the trimmed text is non-empty; the disabled
        // button is dimmed to 0.38 alpha.
        boolean enabled = !sending && !TextUtils.isEmpty(composer.getText().toString().trim());
        sendButton.setEnabled(enabled);
        sendButton.setAlpha(enabled ? 1f : 0.38f);
    }

    private void updateResult() {
        Intent result = new Intent();
        result.putExtra(RESULT_OWNER_ID, post.getOwnerId());
        result.putExtra(RESULT_POST_ID, post.getId());
        result.putExtra(RESULT_COMMENT_COUNT, totalComments);
        // Called after every successful load, so the latest total replaces any earlier result.
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onDestroy() {
        // apiClient is null when onCreate finished early for a missing post.
        if (apiClient != null) {
            apiClient.shutdown();
        }
        super.onDestroy();
    }
}
