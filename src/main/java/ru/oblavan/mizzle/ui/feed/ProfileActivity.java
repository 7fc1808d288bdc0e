/*
 * Shows one user's profile as a single scrolling list: a header row followed by that user's wall
 * posts, with pull-to-refresh, paging on scroll, and likes, poll votes and comment counts updated
 * in place. onCreate needs an active session and a positive user id, then builds the drawer,
 * toolbar and list before the first reload. reload starts the profile request and the first wall
 * page side by side. Each callback drops itself when stale, and finishLoading settles the spinner
 * and error UI only once neither request is still running. When the id is the signed-in user's
 * own, a navigation drawer taken from the main screen's layout is added and filled from the loaded
 * profile.
 */
package ru.oblavan.mizzle.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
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
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.Md1ErrorState;
import ru.oblavan.mizzle.ui.VerifiedBadge;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;

public final class ProfileActivity extends AppCompatActivity {
    private static final String EXTRA_USER_ID = "user_id";
    /**
     * Posts requested per wall page; appends take their offset from the number of posts shown, not
     * from a page count.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Tracks wall paging: whether a wall request is running, whether more pages exist and which
     * request is current; the generation field below guards only profile requests.
     */
    private final PaginationState wallPages = new PaginationState();
    private long userId;
    private AccountStore.Session session;
    private OpenVkApiClient apiClient;
    private FeedRepository repository;
    private ProfileHeaderAdapter headerAdapter;
    private FeedAdapter postsAdapter;
    private SwipeRefreshLayout refresh;
    private ProgressBar progress;
    private Md1ErrorState errorState;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TextView drawerTitle;
    private TextView drawerAvatarPlaceholder;
    private ImageView drawerAvatarImage;
    /**
     * Together with wallPages.isLoading(), this gates finishLoading so the UI settles only after
     * both requests end.
     */
    private boolean loadingProfile;
    /**
     * Set to true on a profile success and never cleared in this class, so after one good profile
     * load later failures appear as a snackbar rather than the full-screen error.
     */
    private boolean profileAvailable;
    private boolean wallAvailable;
    /**
     * Holds the latest failure from either request until finishLoading consumes it; a later
     * failure overwrites an earlier one.
     */
    private ApiException initialLoadFailure;
    /**
     * Incremented by every reload; profile callbacks compare their captured value to it and ignore
     * themselves if a newer reload has started.
     */
    private int generation;

    /**
     * Ignores non-positive ids and turns off the transition animation when started from an
     * Activity, matching onBackPressed.
     */
    public static void open(Context context, long userId) {
        if (userId <= 0) return;
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which the check below rejects.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        session = new AccountStore(this).getActiveSession();
        // Finishing before setContentView means no view or client is created, which is why
        // onDestroy null-checks them.
        if (session == null || userId <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_profile);
        apiClient = new OpenVkApiClient(this);
        repository = new FeedRepository(this, apiClient, session);
        // The drawer is set up before the toolbar, whose listener uses drawerLayout, and the list
        // before reload, which needs the adapters, progress bar and error state.
        configureDrawer();
        configureToolbar();
        configureList();
        reload();
    }

    private void configureToolbar() {
        toolbar = findViewById(R.id.profile_toolbar);
        toolbar.setTitle(R.string.profile);
        // Captured by the click listener: the own profile gets a hamburger icon (arrow drawable at
        // progress 0) that opens the drawer, while other profiles get a back arrow that finishes.
        boolean ownProfile = userId == session.getUserId();
        if (ownProfile) {
            DrawerArrowDrawable navigationIcon = new DrawerArrowDrawable(this);
            navigationIcon.setColor(Color.WHITE);
            navigationIcon.setProgress(0f);
            toolbar.setNavigationIcon(navigationIcon);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        }
        toolbar.setNavigationOnClickListener(view -> {
            if (ownProfile) drawerLayout.openDrawer(GravityCompat.START);
            else finish();
        });
    }

    private void configureDrawer() {
        drawerLayout = findViewById(R.id.profile_drawer_layout);
        // For other users the drawer stays locked and the drawer views stay null, which the null
        // checks in loadProfile and bindDrawerAvatar rely on.
        if (userId != session.getUserId()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        // Borrow the navigation panel from the main layout so the own profile gets the same drawer.
        DrawerLayout main = (DrawerLayout) LayoutInflater.from(this)
                .inflate(R.layout.activity_main, null, false);
        View panel = main.findViewById(R.id.navigation_panel);
        // A view that still has a parent cannot be added to another parent, so it must be detached
        // from the inflated layout first.
        main.removeView(panel);
        drawerLayout.addView(panel);

        drawerTitle = panel.findViewById(R.id.drawer_title);
        drawerAvatarPlaceholder = panel.findViewById(R.id.drawer_avatar_placeholder);
        drawerAvatarImage = panel.findViewById(R.id.drawer_avatar_image);
        // Placeholder name, badge and avatar until the profile response fills them in.
        drawerTitle.setText(R.string.loading);
        VerifiedBadge.apply(drawerTitle, false, Color.WHITE);
        drawerAvatarPlaceholder.setVisibility(View.GONE);
        drawerAvatarImage.setImageResource(R.drawable.camera_200);
        drawerAvatarImage.setVisibility(View.VISIBLE);
        ((TextView) panel.findViewById(R.id.drawer_subtitle)).setText(session.getInstance());

        // Tapping the profile header only closes the drawer, since this screen already shows the
        // own profile.
        panel.findViewById(R.id.drawer_profile_header).setOnClickListener(view -> drawerLayout.closeDrawer(GravityCompat.START));
        panel.findViewById(R.id.navigation_feed).setOnClickListener(view -> openDrawerDestination("feed"));
        panel.findViewById(R.id.navigation_photos).setOnClickListener(view -> openDrawerDestination("photos"));
        panel.findViewById(R.id.navigation_friends).setOnClickListener(view -> openDrawerDestination("friends"));
        panel.findViewById(R.id.navigation_communities).setOnClickListener(view -> openDrawerDestination("communities"));
        panel.findViewById(R.id.navigation_settings).setOnClickListener(view -> openDrawerDestination("settings"));
        // Items with no screen yet show a toast instead of navigating.
        int[] notReady = {R.id.navigation_messages, R.id.navigation_notifications, R.id.navigation_videos,
                R.id.navigation_audio, R.id.navigation_documents};
        for (int id : notReady) {
            panel.findViewById(id).setOnClickListener(view -> Toast.makeText(this, R.string.not_ready, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Closes the drawer, then asks MainActivity to open the named section.
     */
    private void openDrawerDestination(String destination) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(MainActivity.openDestinationIntent(this, destination));
    }

    private void configureList() {
        refresh = findViewById(R.id.profile_refresh);
        progress = findViewById(R.id.profile_progress);
        errorState = new Md1ErrorState(findViewById(R.id.profile_surface), R.id.profile_error_state);
        errorState.setRetryAction(this::reload);
        RecyclerView list = findViewById(R.id.profile_list);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        // Disabling change animations lets like and poll updates rebind a row in place without a
        // crossfade.
        if (list.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        headerAdapter = new ProfileHeaderAdapter(apiClient, userId);
        postsAdapter = new FeedAdapter(this, apiClient, this::toggleLike,
                (images, position, view) -> PhotoViewerActivity.open(this, images, position, view),
                (post, anchor) -> PostActionsPopup.show(this, anchor, post, session.getInstance()),
                (post, sourceCard) -> PostCommentsActivity.open(this, post), this::votePoll);
        // Clicks on the shown user's own name are ignored, so the same profile is not opened again
        // on top of itself.
        postsAdapter.setOnAuthorClickListener(authorId -> {
            if (authorId != userId) ProfileNavigator.open(this, authorId);
        });
        postsAdapter.setProfileWallFilter(this::reloadWall);
        // The header row comes first, then the posts.
        list.setAdapter(new ConcatAdapter(headerAdapter, postsAdapter));

        refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        refresh.setOnRefreshListener(this::reload);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only on downward scrolls, never while a wall request runs, and only while
                // more posts exist.
                if (dy <= 0 || wallPages.isLoading() || !wallPages.hasMore()) return;
                int lastVisible = layout.findLastVisibleItemPosition();
                // For example, if postsAdapter reports 20 items, the next page is requested once
                // position 16 or later is visible.
                if (lastVisible >= postsAdapter.getItemCount() - 4) {
                    loadWall(true);
                }
            }
        });
    }

    /**
     * Restarts both loads: the new generation makes any pending profile response stale, and the
     * wall count of -1 is reset before the first page arrives.
     */
    private void reload() {
        generation++;
        loadingProfile = false;
        postsAdapter.setLoadingMore(false);
        postsAdapter.setWallCount(-1);
        initialLoadFailure = null;
        errorState.hide();
        // The full-screen spinner appears only when no posts are shown; otherwise the old posts
        // stay visible under the pull-to-refresh indicator.
        progress.setVisibility(postsAdapter.getPostCount() == 0 ? View.VISIBLE : View.GONE);
        loadProfile(generation);
        loadWall(false);
    }

    /**
     * Reloads only the wall with a new filter, leaving the profile header and its generation
     * alone.
     */
    private void reloadWall(boolean ownerOnly) {
        initialLoadFailure = null;
        postsAdapter.setLoadingMore(false);
        postsAdapter.setWallLoading(true);
        postsAdapter.setWallCount(-1);
        loadWall(false, ownerOnly ? "owner" : "all");
    }

    private void loadProfile(int requestGeneration) {
        loadingProfile = true;
        apiClient.loadUserProfile(session.getInstance(), session.getAccessToken(), userId, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                // Drops responses from an older reload or ones arriving while the activity
                // finishes.
                if (requestGeneration != generation || isFinishing()) return;
                UserProfile profile = UserProfile.fromJson(user, session.getInstance());
                headerAdapter.setProfile(profile);
                profileAvailable = true;
                errorState.hide();
                // With an empty name the toolbar keeps the "profile" title and the drawer keeps
                // its loading text and placeholder avatar.
                if (!TextUtils.isEmpty(profile.name)) {
                    toolbar.setTitle(profile.name);
                    if (drawerTitle != null) {
                        drawerTitle.setText(profile.name);
                        VerifiedBadge.apply(drawerTitle, profile.verified, Color.WHITE);
                        bindDrawerAvatar(profile.avatarUrl);
                    }
                }
                loadingProfile = false;
                finishLoading();
            }

            @Override
            public void onFailure(ApiException exception) {
                if (requestGeneration != generation || isFinishing()) return;
                loadingProfile = false;
                initialLoadFailure = exception;
                finishLoading();
            }
        });
    }

    /**
     * Uses the adapter's current filter, so appended pages match the filter of the posts already
     * shown.
     */
    private void loadWall(boolean append) {
        loadWall(append, postsAdapter.getWallFilter());
    }

    private void loadWall(boolean append, String filter) {
        // NO_REQUEST means no request was started, so nothing is changed.
        int requestGeneration = wallPages.begin(append);
        if (requestGeneration == PaginationState.NO_REQUEST) return;
        // For example, with 20 posts shown the next request asks for 20 more at offset 20; a first
        // page always starts at 0.
        int offset = append ? postsAdapter.getPostCount() : 0;
        // True shows the footer for an append; false clears any footer left over for a first-page
        // load.
        postsAdapter.setLoadingMore(append);
        if (!append) postsAdapter.setWallLoading(true);
        repository.loadWall(userId, offset, PAGE_SIZE, filter, new RepositoryCallback<ApiPage<FeedPost>>() {
            @Override
            public void onCached(ApiPage<FeedPost> cached) {
                // Cached posts apply only to a current first-page request; they fill the list and
                // hide the spinner at once, but finishLoading waits for the network result that
                // follows.
                if (isFinishing() || append || !wallPages.isCurrent(requestGeneration)) return;
                postsAdapter.replaceAll(cached.getItems());
                postsAdapter.setWallLoading(false);
                postsAdapter.setWallCount(cached.getTotal());
                wallAvailable = postsAdapter.getPostCount() > 0;
                if (wallAvailable) errorState.hide();
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiPage<FeedPost> page) {
                List<FeedPost> posts = page.getItems();
                int total = page.getTotal();
                // wallPages receives the offset, item count and total, and a false result marks
                // this response as no longer current, so it is dropped.
                if (isFinishing() || !wallPages.completeOffset(
                        requestGeneration, offset, posts.size(), total)) return;
                postsAdapter.setLoadingMore(false);
                postsAdapter.setWallLoading(false);
                if (append) postsAdapter.appendAll(posts);
                else postsAdapter.replaceAll(posts);
                // Only a non-empty wall counts as available, so an empty wall plus a failed
                // profile still leads to the full-screen error.
                wallAvailable = postsAdapter.getPostCount() > 0;
                if (wallAvailable) errorState.hide();
                postsAdapter.setWallCount(total);
                finishLoading();
            }

            @Override
            public void onFailure(ApiException exception) {
                // A false result from fail means a newer wall request replaced this one, so its
                // failure is ignored.
                if (isFinishing() || !wallPages.fail(requestGeneration)) return;
                postsAdapter.setLoadingMore(false);
                postsAdapter.setWallLoading(false);
                initialLoadFailure = exception;
                finishLoading();
            }
        });
    }

    /**
     * Waits until both requests have ended. For example, if the profile fails but the wall loads
     * posts, a snackbar with retry appears; if both fail on a first open, the full-screen error
     * appears instead.
     */
    private void finishLoading() {
        if (loadingProfile || wallPages.isLoading()) return;
        progress.setVisibility(View.GONE);
        refresh.setRefreshing(false);
        ApiException failure = initialLoadFailure;
        // Clearing the stored failure means each failure is reported once.
        initialLoadFailure = null;
        if (!profileAvailable && !wallAvailable && failure != null) {
            errorState.show(getString(R.string.profile_load_error, failure.getMessage()));
        } else if (failure != null) {
            showLoadError(failure);
        }
    }

    private void showLoadError(ApiException exception) {
        Snackbar.make(findViewById(R.id.profile_surface),
                        getString(R.string.profile_load_error, exception.getMessage()), Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, view -> reload())
                .show();
    }

    /**
     * Cancels any earlier avatar request and resets to the placeholder before loading; the url tag
     * lets a late response for an older url be ignored.
     */
    private void bindDrawerAvatar(String url) {
        if (drawerAvatarImage == null) return;
        ImageRequests.cancel(drawerAvatarImage);
        drawerAvatarImage.setImageResource(R.drawable.camera_200);
        drawerAvatarImage.setVisibility(View.VISIBLE);
        drawerAvatarImage.setTag(url);
        // An empty url keeps the placeholder.
        if (TextUtils.isEmpty(url)) return;
        // A memory-cache hit is shown right away without a network request.
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            showDrawerAvatar(cached);
            return;
        }
        ImageRequests.track(drawerAvatarImage, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (url.equals(drawerAvatarImage.getTag())) showDrawerAvatar(bitmap);
            }

            // On failure the placeholder stays.
            @Override
            public void onFailure(ApiException exception) {
            }
        }));
    }

    private void showDrawerAvatar(Bitmap bitmap) {
        drawerAvatarImage.setImageDrawable(new CircleBitmapDrawable(bitmap));
        drawerAvatarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the like at once and calls the server afterward. For example, an unliked post with 5
     * likes shows as liked with 6; the server's count then replaces it, a negative count keeps 6,
     * and a failure restores unliked with 5.
     */
    private void toggleLike(FeedPost post, int position) {
        // The pending flag makes repeated taps do nothing until the first request ends.
        if (post.isLikePending()) return;
        boolean oldLiked = post.isLiked();
        int oldCount = post.getLikes();
        boolean newLiked = !oldLiked;
        post.setLikeState(newLiked, oldCount + (newLiked ? 1 : -1));
        post.setLikePending(true);
        postsAdapter.notifyLikeChanged(position);
        apiClient.setPostLike(session.getInstance(), session.getAccessToken(), post.getOwnerId(), post.getId(), newLiked,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer likes) {
                        post.setLikeState(newLiked, likes >= 0 ? likes : post.getLikes());
                        post.setLikePending(false);
                        // Callbacks notify by post rather than position because the list may have
                        // changed while the request ran.
                        postsAdapter.notifyLikeChanged(post);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        post.setLikeState(oldLiked, oldCount);
                        post.setLikePending(false);
                        postsAdapter.notifyLikeChanged(post);
                        showError(exception);
                    }
                });
    }

    /**
     * Does nothing without a poll, while a vote is pending, or when voting is not allowed.
     */
    private void votePoll(FeedPost post, FeedPoll poll, List<Long> ids) {
        if (poll == null || poll.isPending() || !poll.canVote()) return;
        poll.setPending(true);
        postsAdapter.notifyPollChanged(post);
        apiClient.votePoll(session.getInstance(), session.getAccessToken(), poll.getId(), ids, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the poll's state is taken from the server response.
                poll.updateFromJson(response);
                postsAdapter.notifyPollChanged(post);
            }

            @Override
            public void onFailure(ApiException exception) {
                poll.setPending(false);
                postsAdapter.notifyPollChanged(post);
                showError(exception);
            }
        });
    }

    /**
     * Same message as a load failure but with no retry action, for like and vote errors.
     */
    private void showError(ApiException exception) {
        Snackbar.make(findViewById(R.id.profile_surface),
                getString(R.string.profile_load_error, exception.getMessage()), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The comments screen returns the post's owner id, post id and new comment count; missing
        // extras default to 0.
        if (requestCode == PostCommentsActivity.REQUEST_POST_COMMENTS
                && resultCode == RESULT_OK && data != null) {
            postsAdapter.updateCommentCount(data.getLongExtra("result_owner_id", 0),
                    data.getLongExtra("result_post_id", 0),
                    data.getIntExtra("result_comment_count", 0));
        }
    }

    @Override
    protected void onDestroy() {
        // Null checks cover the case where onCreate finished early before creating these clients.
        if (repository != null) repository.shutdown();
        if (apiClient != null) apiClient.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it leaves without a transition animation.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
