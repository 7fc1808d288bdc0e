/*
 * Shows a scrolling list of posts for one of two feeds, chosen by the global argument, and handles
 * the likes, poll votes, menus and photo and comment screens that the list's items open. Each load
 * goes through loadFeed, which asks the shared PaginationState for a generation number. Every
 * repository callback checks that number before it touches the UI, so a result from a replaced
 * request is ignored. A fresh load sends an empty cursor and replaces the list, while scrolling
 * near the end appends the next page. Likes are shown at once and undone if the server call fails,
 * and poll votes lock the poll until the reply arrives.
 */
package ru.oblavan.mizzle.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.api.PaginationState;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.Md1ErrorState;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

public final class FeedFragment extends Fragment {

    private static final String ARG_GLOBAL = "global";

    /**
     * Shared by the refresh, retry and scroll paths. begin hands out a generation, and isCurrent,
     * completeCursor and fail are then checked against it so that only the request that generation
     * belongs to may change the list.
     */
    private final PaginationState pages = new PaginationState();
    private OpenVkApiClient apiClient;
    /**
     * Stays null when no account session is active, and loadFeed then shows the load error instead
     * of sending a request. onDestroyView clears it after shutting it down.
     */
    private FeedRepository repository;
    private FeedAdapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private Md1ErrorState errorState;
    private boolean global;

    /**
     * Stores the flag in the fragment's arguments rather than a field, so it is still there when
     * the system recreates the fragment. onViewCreated reads it back.
     */
    public static FeedFragment newInstance(boolean global) {
        FeedFragment fragment = new FeedFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_GLOBAL, global);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments count as false.
        global = getArguments() != null && getArguments().getBoolean(ARG_GLOBAL, false);
        emptyView = view.findViewById(R.id.feed_empty);
        progressBar = view.findViewById(R.id.feed_progress);
        refreshLayout = view.findViewById(R.id.feed_refresh);
        errorState = new Md1ErrorState(view, R.id.feed_error_state);
        // Retrying from the full-screen error state always starts a fresh, non-appending load.
        errorState.setRetryAction(() -> loadFeed(false));
        RecyclerView recyclerView = view.findViewById(R.id.feed_list);
        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(manager);
        // Turning off change animations makes per-item refreshes, such as like counts and poll
        // states, redraw in place without the default cross-fade.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        apiClient = new OpenVkApiClient(requireContext());
        // Without a session the repository is never built, but the adapter and listeners below are
        // still set up so the error state can be shown.
        AccountStore.Session session = new AccountStore(requireContext()).getActiveSession();
        if (session != null) {
            repository = new FeedRepository(requireContext(), apiClient, session);
        }
        adapter = new FeedAdapter(
                requireContext(),
                apiClient,
                new FeedAdapter.OnLikeClickListener() {
                    @Override
                    public void onLikeClick(FeedPost post, int position) {
                        toggleLike(post, position);
                    }
                },
                new FeedAdapter.OnPhotoClickListener() {
                    @Override
                    public void onPhotoClick(ArrayList<PhotoViewerItem> photos, int position, View sourceView) {
                        PhotoViewerActivity.open(requireActivity(), photos, position, sourceView);
                    }
                },
                new FeedAdapter.OnMoreClickListener() {
                    @Override
                    public void onMoreClick(FeedPost post, View anchor) {
                        showPostMenu(post, anchor);
                    }
                },
                new FeedAdapter.OnCommentClickListener() {
                    @Override
                    public void onCommentClick(FeedPost post, View sourceCard) {
                        PostCommentsActivity.open(FeedFragment.this, post);
                    }
                },
                new FeedAdapter.OnPollVoteListener() {
                    @Override
                    public void onPollVote(FeedPost post, FeedPoll poll, List<Long> answerIds) {
                        votePoll(post, poll, answerIds);
                    }
                });
        recyclerView.setAdapter(adapter);
        adapter.setOnAuthorClickListener(userId -> ProfileNavigator.open(requireContext(), userId));
        refreshLayout.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed(false);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls, a load already running and a finished feed all skip the check.
                if (dy <= 0 || pages.isLoading() || !pages.hasMore()) {
                    return;
                }
                int lastVisibleItem = manager.findLastVisibleItemPosition();
                // The next page starts loading once the last visible row is within five rows of
                // the end. For example, with 30 items that happens when row 25 comes into view.
                if (lastVisibleItem >= adapter.getItemCount() - 5) {
                    loadFeed(true);
                }
            }
        });
        // The first load runs with append false, so it replaces whatever the adapter holds and may
        // show the centre progress bar.
        loadFeed(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the comments request that carries data is applied. The
        // adapter is null if the view was never created.
        if (requestCode != PostCommentsActivity.REQUEST_POST_COMMENTS
                || resultCode != Activity.RESULT_OK
                || data == null
                || adapter == null) {
            return;
        }
        // A missing extra reads as 0, and the adapter is then asked to update a post with those
        // zero ids.
        long ownerId = data.getLongExtra("result_owner_id", 0L);
        long postId = data.getLongExtra("result_post_id", 0L);
        int commentCount = data.getIntExtra("result_comment_count", 0);
        adapter.updateCommentCount(ownerId, postId, commentCount);
    }

    @Override
    public void onDestroyView() {
        // The repository is nulled so a later loadFeed takes the no-session error path, while
        // callbacks that arrive after this point stop at their isAdded check.
        if (repository != null) {
            repository.shutdown();
            repository = null;
        }
        if (apiClient != null) {
            apiClient.shutdown();
        }
        super.onDestroyView();
    }

    private void loadFeed(boolean append) {
        // An empty cursor means the server gave no next page, so there is nothing to append.
        if (append && TextUtils.isEmpty(pages.getCursor())) {
            return;
        }
        if (repository == null) {
            showFailure(getString(R.string.feed_load_error));
            return;
        }

        // NO_REQUEST means no load was started, so the UI is left as it is.
        int generation = pages.begin(append);
        // The check on append above comes before begin, so a call that returns early never opens a
        // generation.
        if (generation == PaginationState.NO_REQUEST) {
            return;
        }
        if (!append) {
            errorState.hide();
            emptyView.setVisibility(View.GONE);
        }
        // The centre spinner shows only for a fresh load into an empty list. In other cases the
        // swipe indicator or the adapter's loading row shows progress instead.
        progressBar.setVisibility(!append && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        adapter.setLoadingMore(append);

        // A fresh load passes an empty cursor so the feed starts from its first page, while an
        // append continues from the stored cursor.
        repository.loadFeed(global, append ? pages.getCursor() : "", new RepositoryCallback<ApiPage<FeedPost>>() {
            @Override
            public void onCached(ApiPage<FeedPost> page) {
                // Cached pages are used only for fresh loads that are still current. The refresh
                // indicator is left running because the network result will still arrive through
                // onSuccess.
                if (!isAdded() || append || !pages.isCurrent(generation)) {
                    return;
                }
                adapter.replaceAll(page.getItems());
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    emptyView.setText(R.string.feed_empty);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiPage<FeedPost> page) {
                List<FeedPost> posts = page.getItems();
                // completeCursor is given the item count and next cursor. When it returns false
                // the generation is no longer current and the page is dropped.
                if (!isAdded() || !pages.completeCursor(generation, posts.size(), page.getNextCursor())) {
                    return;
                }
                errorState.hide();
                // The loading row is removed before the new posts are added so it does not sit
                // between old and new items.
                if (append) {
                    adapter.setLoadingMore(false);
                    adapter.appendAll(posts);
                } else {
                    adapter.replaceAll(posts);
                }
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    emptyView.setText(R.string.feed_empty);
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(ApiException exception) {
                // fail returns false for a replaced request, so its error is not shown.
                if (!isAdded() || !pages.fail(generation)) {
                    return;
                }
                adapter.setLoadingMore(false);
                // A failed append keeps the list and offers a retry of the same page. A failed
                // fresh load goes to showFailure, which picks between the error state and a
                // snackbar.
                if (append) {
                    View root = getView();
                    if (root != null) {
                        Snackbar.make(root, R.string.feed_load_more_error, Snackbar.LENGTH_LONG)
                                .setAction(R.string.retry, view -> loadFeed(true))
                                .show();
                    }
                } else {
                    showFailure(exception.getMessage());
                }
            }
        });
    }

    private void toggleLike(FeedPost post, int position) {
        // A like request already running for this post blocks a second tap until it finishes.
        if (post.isLikePending()) {
            return;
        }
        AccountStore.Session session = new AccountStore(requireContext()).getActiveSession();
        if (session == null) {
            return;
        }
        // The old state is saved so it can be restored on failure. For example, unliked with 10
        // likes is shown at once as liked with 11. On failure it goes back to unliked with 10.
        boolean originalLiked = post.isLiked();
        int originalLikes = post.getLikes();
        boolean newLiked = !originalLiked;
        post.setLikeState(newLiked, originalLikes + (newLiked ? 1 : -1));
        post.setLikePending(true);
        // The first notify uses the row position from the click. The callbacks below notify by the
        // post object instead, because the list may have been replaced while the request ran.
        adapter.notifyLikeChanged(position);

        apiClient.setPostLike(
                session.getInstance(),
                session.getAccessToken(),
                post.getOwnerId(),
                post.getId(),
                newLiked,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer serverCount) {
                        if (!isAdded()) {
                            return;
                        }
                        // A negative server count keeps the count that was shown optimistically.
                        post.setLikeState(newLiked, serverCount >= 0 ? serverCount : post.getLikes());
                        post.setLikePending(false);
                        adapter.notifyLikeChanged(post);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded()) {
                            return;
                        }
                        post.setLikeState(originalLiked, originalLikes);
                        post.setLikePending(false);
                        adapter.notifyLikeChanged(post);
                        View root = getView();
                        if (root != null) {
                            Snackbar.make(root, R.string.like_update_error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void votePoll(FeedPost post, FeedPoll poll, List<Long> answerIds) {
        // A missing poll, a vote already running, or a poll that cannot take a vote is ignored
        // without any message.
        if (poll == null || poll.isPending() || !poll.canVote()) {
            return;
        }
        AccountStore.Session session = new AccountStore(requireContext()).getActiveSession();
        if (session == null) {
            return;
        }
        // The pending flag is set and shown before the request so the poll cannot be voted twice
        // meanwhile.
        poll.setPending(true);
        adapter.notifyPollChanged(post);
        apiClient.votePoll(session.getInstance(), session.getAccessToken(), poll.getId(), answerIds,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isAdded()) {
                            return;
                        }
                        // On success the poll's state is rebuilt from the server's JSON reply
                        // rather than from the answers that were sent.
                        poll.updateFromJson(response);
                        adapter.notifyPollChanged(post);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded()) {
                            return;
                        }
                        poll.setPending(false);
                        adapter.notifyPollChanged(post);
                        View root = getView();
                        if (root != null) {
                            Snackbar.make(root, getString(R.string.poll_vote_error, exception.getMessage()),
                                    Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }

    /**
     * With an empty list the full-screen error state is shown. Otherwise the loaded posts stay
     * visible and a snackbar offers a fresh reload. In both cases the spinner and the refresh
     * indicator are stopped.
     */
    private void showFailure(String message) {
        adapter.setLoadingMore(false);
        emptyView.setVisibility(View.GONE);
        if (adapter.getItemCount() == 0) {
            errorState.show(message);
        } else {
            View root = getView();
            if (root != null) {
                Snackbar.make(root, getString(R.string.feed_load_error_detail, message), Snackbar.LENGTH_LONG)
                        .setAction(R.string.retry, view -> loadFeed(false))
                        .show();
            }
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * The menu needs the active session's instance, so without a session a tap on the menu does
     * nothing.
     */
    private void showPostMenu(FeedPost post, View anchor) {
        AccountStore.Session session = new AccountStore(requireContext()).getActiveSession();
        if (session == null) {
            return;
        }
        PostActionsPopup.show(requireContext(), anchor, post, session.getInstance());
    }
}
