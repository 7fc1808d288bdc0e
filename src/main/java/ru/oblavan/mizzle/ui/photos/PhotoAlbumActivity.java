/*
 * Shows one photo album as a three-column grid, loads its photos page by page and opens the photo
 * viewer on a tap. Owner and album id arrive as intent extras set by open(); without an active
 * session, owner or album id the screen closes at once. loadPhotos is the single entry for the
 * first load, pull-to-refresh, scroll paging and retry. PaginationState decides whether a request
 * may start and whether a response is still current, and a cached page and the network page both
 * update the same adapter.
 */
package ru.oblavan.mizzle.ui.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.InstanceUrl;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.api.PaginationState;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.DrawerGestureActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;

public final class PhotoAlbumActivity extends DrawerGestureActivity {
    private static final String EXTRA_OWNER = "owner";
    private static final String EXTRA_ALBUM = "album";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DESCRIPTION = "description";
    /**
     * Photos asked for per request; the scroll threshold below starts the next page before the end
     * of the grid is reached.
     */
    private static final int PAGE_SIZE = 60;

    private final PaginationState pages = new PaginationState();
    private OpenVkApiClient apiClient;
    private PhotoRepository repository;
    private AccountStore.Session session;
    private GalleryPhotosAdapter adapter;
    private SwipeRefreshLayout refresh;
    private ProgressBar progress;
    private TextView empty;
    private long ownerId;
    private String albumId;

    /**
     * The description may be null; the adapter turns it into empty text and then shows no header.
     */
    static void open(Context context, long ownerId, String albumId, String title, String description) {
        Intent intent = new Intent(context, PhotoAlbumActivity.class);
        intent.putExtra(EXTRA_OWNER, ownerId);
        intent.putExtra(EXTRA_ALBUM, albumId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerId = getIntent().getLongExtra(EXTRA_OWNER, 0);
        albumId = getIntent().getStringExtra(EXTRA_ALBUM);
        session = new AccountStore(this).getActiveSession();
        // Finishing before setContentView leaves apiClient and repository null, which is why
        // onDestroy checks them.
        if (session == null || ownerId == 0 || TextUtils.isEmpty(albumId)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_photo_album);
        apiClient = new OpenVkApiClient(this);
        repository = new PhotoRepository(this, apiClient, session);
        // Order matters: configureGrid creates the adapter that the loadOwner and loadPhotos
        // callbacks write to.
        configureToolbar();
        configureGrid();
        loadOwner();
        loadPhotos(false);
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.album_toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void configureGrid() {
        refresh = findViewById(R.id.album_refresh);
        progress = findViewById(R.id.album_progress);
        empty = findViewById(R.id.album_empty);
        RecyclerView grid = findViewById(R.id.album_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        grid.setLayoutManager(layoutManager);
        grid.addItemDecoration(new GridSpacingDecoration(3, dp(2), false));
        adapter = new GalleryPhotosAdapter(apiClient, (photos, position, preview) ->
                PhotoViewerActivity.open(this, photos, position, preview));
        // The description is set before the adapter is attached, because the header count changes
        // photo positions and setDescription sends no notification.
        adapter.setDescription(getIntent().getStringExtra(EXTRA_DESCRIPTION));
        // The description header and the loading row span the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {return adapter.isPhotoPosition(position) ? 1 : 3;}
        });
        grid.setAdapter(adapter);
        refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        refresh.setOnRefreshListener(() -> loadPhotos(false));
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and nothing starts while a page is loading or after
                // the last page. With a header and 60 photos the count is 61, so the next page
                // starts once position 52 is visible.
                if (dy <= 0 || pages.isLoading() || !pages.hasMore()) return;
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 9) {
                    loadPhotos(true);
                }
            }
        });
    }

    private void loadOwner() {
        // The author name and photo are fetched only for the signed-in user's own album; for other
        // owners they stay empty in the viewer items.
        if (ownerId != session.getUserId()) return;

        apiClient.loadCurrentUser(session.getInstance(), session.getAccessToken(), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                // The names are joined with a space and trimmed, so a missing last name leaves no
                // trailing space; the photo URL is resolved against the session's instance.
                String name = (user.optString("first_name") + " " + user.optString("last_name")).trim();
                adapter.setAuthor(name, resolveUrl(user.optString("photo_200")));
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        });
    }

    private void loadPhotos(boolean append) {
        // NO_REQUEST means no request was started. The generation lets callbacks from older requests
        // be recognised and dropped.
        int requestGeneration = pages.begin(append);
        if (requestGeneration == PaginationState.NO_REQUEST) return;

        // Appends continue after the photos already shown, with the header not counted. A full
        // reload restarts at 0 and shows the spinner only while the grid is empty, so a refresh
        // keeps old photos visible.
        int offset = append ? adapter.getPhotoCount() : 0;
        if (!append) {
            progress.setVisibility(
                    adapter.getPhotoCount() == 0 ? View.VISIBLE : View.GONE
            );
            empty.setVisibility(View.GONE);
        }
        // For a full reload, false removes any loading row left from an interrupted append.
        adapter.setLoadingMore(append);
        repository.loadPhotos(ownerId, albumId, offset, PAGE_SIZE,
                new RepositoryCallback<ApiPage<GalleryPhoto>>() {
            @Override
            public void onCached(ApiPage<GalleryPhoto> cached) {
                // Cached data is used only for a current full reload, which gives a quick first
                // screen; the network result replaces it in onSuccess.
                if (isFinishing() || append || !pages.isCurrent(requestGeneration)) return;
                progress.setVisibility(View.GONE);
                adapter.replaceAll(cached.getItems());
                empty.setVisibility(adapter.getPhotoCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSuccess(ApiPage<GalleryPhoto> page) {
                List<GalleryPhoto> photos = page.getItems();
                int total = page.getTotal();
                // A false result drops the response without touching any view.
                if (!pages.completeOffset(requestGeneration, offset, photos.size(), total)) return;

                refresh.setRefreshing(false);
                progress.setVisibility(View.GONE);
                // Hiding the loading row first means the appended photos become the last rows of
                // the grid.
                adapter.setLoadingMore(false);
                if (append) adapter.appendAll(photos);
                else adapter.replaceAll(photos);
                empty.setVisibility(adapter.getPhotoCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(ApiException exception) {
                // Stale failures are ignored. The retry action repeats the same mode, so a failed
                // append retries as an append from the current photo count.
                if (!pages.fail(requestGeneration)) return;

                refresh.setRefreshing(false);
                progress.setVisibility(View.GONE);
                adapter.setLoadingMore(false);
                if (adapter.getPhotoCount() == 0) empty.setVisibility(View.VISIBLE);
                Snackbar.make(findViewById(R.id.album_surface), R.string.photos_load_error,
                                Snackbar.LENGTH_LONG)
                        .setAction(R.string.refresh, view -> loadPhotos(append)).show();
            }
        });
    }

    private String resolveUrl(String url) {
        return InstanceUrl.resolve(session.getInstance(), url);
    }

    /**
     * Rounds the scaled value: 2dp at density 2.75 is 5.5, which becomes 6 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Both may be null when onCreate finished early; otherwise both are shut down with the
        // screen.
        if (repository != null) repository.shutdown();
        if (apiClient != null) apiClient.shutdown();
        super.onDestroy();
    }
}
