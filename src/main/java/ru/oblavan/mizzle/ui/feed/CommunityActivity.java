/*
 * Shows one community as a header, holding its profile and a membership control, above a paged
 * list of its wall posts, all in one scrolling list. A reload bumps a generation counter and
 * starts the profile and the first wall page together. Each reply checks that it is still current,
 * and finishLoading waits until neither request is pending before clearing the progress and
 * reporting any stored failure. The failure is shown full screen when nothing loaded and as a
 * snackbar otherwise. Scrolling near the end fetches further pages, and like, poll and membership
 * actions call the API and update the shown items.
 */
package ru.oblavan.mizzle.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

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
import ru.oblavan.mizzle.ui.communities.Community;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;

public final class CommunityActivity extends AppCompatActivity {
    private static final String EXTRA_COMMUNITY_ID = "community_id";
    private static final int PAGE_SIZE = 20;

    private OpenVkApiClient apiClient;
    private FeedRepository repository;
    private AccountStore.Session session;
    private long communityId;
    private Toolbar toolbar;
    private CommunityHeaderAdapter headerAdapter;
    private FeedAdapter postsAdapter;
    private SwipeRefreshLayout refresh;
    private ProgressBar progress;
    private Md1ErrorState errorState;
    /**
     * Wall paging state: whether a request is running, whether more pages remain, and which
     * request is current. The wall's replies are checked against this rather than against
     * generation.
     */
    private final PaginationState wallPages = new PaginationState();
    /**
     * Incremented on each reload and in onDestroy. A profile reply carrying an older value is
     * dropped.
     */
    private int generation;
    private boolean loadingProfile;
    private boolean profileAvailable;
    private boolean wallAvailable;
    /**
     * Last error from the profile or the wall, held until finishLoading reports it and clears it.
     */
    private ApiException initialLoadFailure;

    public static void open(Context context, long communityId) {
        // The sign is dropped, so -42 and 42 both open community 42, matching the negative owner
        // ids used for community walls. Zero opens nothing.
        long target = Math.abs(communityId);
        if (target <= 0L) return;
        Intent intent = new Intent(context, CommunityActivity.class)
                .putExtra(EXTRA_COMMUNITY_ID, target);
        context.startActivity(intent);
        // Suppresses the transition animation when started from an activity.
        if (context instanceof Activity activity) activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        communityId = Math.abs(getIntent().getLongExtra(EXTRA_COMMUNITY_ID, 0L));
        session = new AccountStore(this).getActiveSession();
        // Without an active session or a positive id there is nothing to show, so the activity
        // closes before any view is inflated.
        if (session == null || communityId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_profile);
        apiClient = new OpenVkApiClient(this);
        repository = new FeedRepository(this, apiClient, session);
        DrawerLayout drawer = findViewById(R.id.profile_drawer_layout);
        // The drawer in the shared profile layout is kept shut on this screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        configureToolbar();
        configureList();
        reload();
    }

    private void configureToolbar() {
        toolbar = findViewById(R.id.profile_toolbar);
        toolbar.setTitle(R.string.community);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finishWithoutAnimation());
    }

    private void configureList() {
        refresh = findViewById(R.id.profile_refresh);
        progress = findViewById(R.id.profile_progress);
        errorState = new Md1ErrorState(findViewById(R.id.profile_surface), R.id.profile_error_state);
        errorState.setRetryAction(this::reload);
        RecyclerView list = findViewById(R.id.profile_list);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        // Change animations are turned off, so in-place updates such as like counts redraw without
        // an animation.
        if (list.getItemAnimator() instanceof SimpleItemAnimator animator) {
            animator.setSupportsChangeAnimations(false);
        }
        headerAdapter = new CommunityHeaderAdapter(apiClient, this::toggleMembership);

        // Post callbacks open the photo viewer, the actions popup or the comments screen, or route
        // likes and poll votes back to this activity.
        postsAdapter = new FeedAdapter(this, apiClient, this::toggleLike,
                (images, position, sourcePost) -> PhotoViewerActivity.open(
                        this, images, position, sourcePost),
                (post, anchor) -> PostActionsPopup.show(this, anchor, post, session.getInstance()),
                (post, anchor) -> PostCommentsActivity.open(this, post),
                this::votePoll);
        // Positive ids open a user profile and negative ids another community. A click on this
        // community itself (-communityId) or on id zero does nothing.
        postsAdapter.setOnAuthorClickListener(authorId -> {
            if (authorId > 0) {
                ProfileActivity.open(this, authorId);
            } else if (authorId < 0 && authorId != -communityId) {
                CommunityActivity.open(this, authorId);
            }
        });
        // Changing the wall filter restarts the wall from offset 0 while keeping the header as it
        // is.
        postsAdapter.setProfileWallFilter(this::reloadWall);
        postsAdapter.setWallOwnerLabel(R.string.community_wall_owner);

        // The header and the wall posts share one vertically scrolling list.
        list.setAdapter(new ConcatAdapter(headerAdapter, postsAdapter));
        refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        refresh.setOnRefreshListener(this::reload);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls while no page is loading and more pages remain can trigger
                // a fetch.
                if (dy <= 0 || wallPages.isLoading() || !wallPages.hasMore()) return;
                int last = layout.findLastVisibleItemPosition();
                // The next page loads once the last visible row is within four of the posts
                // adapter's count. Positions are those of the combined list, which also holds the
                // header rows.
                if (last >= postsAdapter.getItemCount() - 4) loadWall(true);
            }
        });
    }

    private void reload() {
        // Bumping the generation makes any profile reply still in flight return early.
        generation++;
        loadingProfile = false;
        postsAdapter.setLoadingMore(false);
        postsAdapter.setWallCount(-1);
        initialLoadFailure = null;
        errorState.hide();
        // The full-screen progress is shown only while no posts are displayed.
        progress.setVisibility(postsAdapter.getPostCount() == 0 ? View.VISIBLE : View.GONE);
        // The profile and the first wall page load in parallel. finishLoading runs after each of
        // them but acts only once both have ended.
        loadProfile(generation);
        loadWall(false);
    }

    private void reloadWall(boolean ownerOnly) {
        // Only the wall is reloaded; the header and profileAvailable are left unchanged.
        initialLoadFailure = null;
        postsAdapter.setLoadingMore(false);
        postsAdapter.setWallLoading(true);
        postsAdapter.setWallCount(-1);
        loadWall(false, ownerOnly ? "owner" : "all");
    }

    private void loadProfile(int requestGeneration) {
        loadingProfile = true;
        apiClient.loadCommunityProfile(session.getInstance(), session.getAccessToken(), communityId, new ApiCallback<>() {
            @Override
            public void onSuccess(JSONObject value) {
                // Replies from an earlier reload, or those arriving while the activity is
                // finishing, are ignored.
                if (requestGeneration != generation || isFinishing()) return;
                Community community = Community.fromJson(value, session.getInstance());
                if (community == null) {
                    // A reply that parses to no community goes through the failure path, so it is
                    // reported like a request error.
                    onFailure(new ApiException("The community profile is missing"));
                    return;
                }
                headerAdapter.setCommunity(community);
                profileAvailable = true;
                errorState.hide();
                // The toolbar keeps its generic title when the name is empty.
                if (!TextUtils.isEmpty(community.name)) toolbar.setTitle(community.name);
                loadingProfile = false;
                finishLoading();
            }

            @Override
            public void onFailure(ApiException error) {
                if (requestGeneration != generation || isFinishing()) return;
                loadingProfile = false;
                initialLoadFailure = error;
                finishLoading();
            }
        });
    }

    private void loadWall(boolean append) {
        // Uses the adapter's current filter, so scrolling and pull-to-refresh keep the chosen wall
        // filter.
        loadWall(append, postsAdapter.getWallFilter());
    }

    private void loadWall(boolean append, String filter) {
        int requestGeneration = wallPages.begin(append);
        // NO_REQUEST means no request was started, so the adapter state is left as it is.
        if (requestGeneration == PaginationState.NO_REQUEST) return;
        // Appends start after the posts already shown: with 40 posts the request uses offset 40
        // and count 20. A fresh load starts at 0.
        int offset = append ? postsAdapter.getPostCount() : 0;
        postsAdapter.setLoadingMore(append);
        if (!append) postsAdapter.setWallLoading(true);
        repository.loadWall(-communityId, offset, PAGE_SIZE, filter, new RepositoryCallback<>() {
            @Override
            public void onCached(ApiPage<FeedPost> cached) {
                // Cached data only seeds a fresh first page. Cached data for an append or for a
                // superseded request is ignored. finishLoading is not called here, so the network
                // reply still completes the request.
                if (isFinishing() || append || !wallPages.isCurrent(requestGeneration)) return;
                postsAdapter.replaceAll(cached.getItems());
                postsAdapter.setWallLoading(false);
                postsAdapter.setWallCount(cached.getTotal());
                wallAvailable = postsAdapter.getPostCount() > 0;
                if (wallAvailable) errorState.hide();
                // The full-screen progress is hidden as soon as cached posts are shown, while the
                // network reply may still be pending.
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiPage<FeedPost> value) {
                List<FeedPost> posts = value.getItems();
                int total = value.getTotal();
                // completeOffset is given the request generation, offset, page size and total. A
                // false result means the reply is not wanted and is dropped without touching the
                // adapter.
                if (isFinishing() || !wallPages.completeOffset(
                        requestGeneration, offset, posts.size(), total)) {
                    return;
                }
                postsAdapter.setLoadingMore(false);
                postsAdapter.setWallLoading(false);
                if (append) {
                    postsAdapter.appendAll(posts);
                } else {
                    postsAdapter.replaceAll(posts);
                }
                // wallAvailable is what finishLoading uses to choose between the full-screen error
                // and a snackbar.
                wallAvailable = postsAdapter.getPostCount() > 0;
                if (wallAvailable) errorState.hide();
                postsAdapter.setWallCount(total);
                finishLoading();
            }

            @Override
            public void onFailure(ApiException error) {
                // A failure for a request that fail() no longer accepts is dropped. Otherwise it
                // is stored for finishLoading.
                if (isFinishing() || !wallPages.fail(requestGeneration)) return;
                postsAdapter.setLoadingMore(false);
                postsAdapter.setWallLoading(false);
                initialLoadFailure = error;
                finishLoading();
            }
        });
    }

    /**
     * Requests the opposite of the current membership. The header shows the new state only after
     * the server accepts it, and the pending flag is cleared here only on failure.
     */
    private void toggleMembership(Community community, boolean member) {
        headerAdapter.setMembershipPending(true);
        apiClient.setCommunityMembership(session.getInstance(), session.getAccessToken(),
                community.id, !member, new ApiCallback<>() {
            @Override
            public void onSuccess(Integer value) {
                headerAdapter.setMember(!member);
            }

            @Override
            public void onFailure(ApiException error) {
                headerAdapter.setMembershipPending(false);
                showError(error);
            }
        });
    }

    /**
     * Runs after each request ends and returns early while the profile or the wall is still
     * loading, so progress and errors are handled once per round.
     */
    private void finishLoading() {
        if (loadingProfile || wallPages.isLoading()) return;
        progress.setVisibility(View.GONE);
        refresh.setRefreshing(false);
        ApiException failure = initialLoadFailure;
        // The failure is consumed so a later call does not report it again.
        initialLoadFailure = null;
        // With neither a header nor posts to show, the error fills the screen with its reload
        // retry. Otherwise the content stays and a snackbar offers a reload.
        if (!profileAvailable && !wallAvailable && failure != null) {
            errorState.show(getString(R.string.community_load_error, failure.getMessage()));
        } else if (failure != null) {
            showLoadError(failure);
        }
    }

    private void showLoadError(ApiException error) {
        Snackbar.make(findViewById(R.id.profile_surface),
                        getString(R.string.community_load_error, error.getMessage()),
                        Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, view -> reload())
                .show();
    }

    private void toggleLike(FeedPost post, int position) {
        // Ignored while an earlier like request for this post is still pending.
        if (post.isLikePending()) return;
        boolean previousLiked = post.isLiked();
        int previousLikes = post.getLikes();
        boolean nextLiked = !previousLiked;
        // Optimistic update: unliking a post with 5 likes shows 4 at once and liking it shows 6.
        // The previous values are kept so a failure can restore them.
        post.setLikeState(nextLiked, previousLikes + (nextLiked ? 1 : -1));
        post.setLikePending(true);
        postsAdapter.notifyLikeChanged(position);
        apiClient.setPostLike(session.getInstance(), session.getAccessToken(), post.getOwnerId(),
                post.getId(), nextLiked, new ApiCallback<>() {
            @Override
            public void onSuccess(Integer value) {
                // A non-negative server count replaces the optimistic one; a negative value keeps
                // the current count.
                post.setLikeState(nextLiked, value >= 0 ? value : post.getLikes());
                post.setLikePending(false);
                postsAdapter.notifyLikeChanged(post);
            }

            @Override
            public void onFailure(ApiException error) {
                // On failure the saved liked flag and count are restored.
                post.setLikeState(previousLiked, previousLikes);
                post.setLikePending(false);
                postsAdapter.notifyLikeChanged(post);
                showError(error);
            }
        });
    }

    private void votePoll(FeedPost post, FeedPoll poll, List<Long> answerIds) {
        // No vote is sent for a missing poll, a poll with a vote already pending, or one that
        // cannot be voted in.
        if (poll == null || poll.isPending() || !poll.canVote()) return;
        poll.setPending(true);
        postsAdapter.notifyPollChanged(post);
        apiClient.votePoll(session.getInstance(), session.getAccessToken(), poll.getId(), answerIds,
                new ApiCallback<>() {
            @Override
            public void onSuccess(JSONObject value) {
                // The poll is refreshed from the server reply before the row is redrawn.
                poll.updateFromJson(value);
                postsAdapter.notifyPollChanged(post);
            }

            @Override
            public void onFailure(ApiException error) {
                // On failure only the pending flag is cleared, so the poll keeps its earlier
                // state.
                poll.setPending(false);
                postsAdapter.notifyPollChanged(post);
                showError(error);
            }
        });
    }

    /**
     * Same message as showLoadError but without a retry action, for failed like, vote or
     * membership actions.
     */
    private void showError(ApiException error) {
        Snackbar.make(findViewById(R.id.profile_surface),
                getString(R.string.community_load_error, error.getMessage()),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the comments request are handled. Missing extras default to 0.
        if (requestCode == PostCommentsActivity.REQUEST_POST_COMMENTS
                && resultCode == Activity.RESULT_OK
                && data != null) {
            // Updates the comment count of the post matching the returned owner and post ids.
            postsAdapter.updateCommentCount(
                    data.getLongExtra("result_owner_id", 0L),
                    data.getLongExtra("result_post_id", 0L),
                    data.getIntExtra("result_comment_count", 0));
        }
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes late profile replies return early. Both shutdowns are
        // null-checked because onCreate can finish before creating the repository and client.
        generation++;
        if (repository != null) repository.shutdown();
        if (apiClient != null) apiClient.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without an exit animation, the same as the toolbar's navigation
        // button.
        finishWithoutAnimation();
    }

    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
}
