/*
 * Shows the active account's photo albums in a two-column grid with pull-to-refresh and opens an
 * album screen on tap. onViewCreated builds the API client, repository and adapter, then starts
 * the first load; without an active session it stops before any of that. Each load can report a
 * cached copy and then a network result or failure. A generation counter, together with isAdded,
 * lets only the newest request touch the views. onDestroyView invalidates pending callbacks and
 * shuts down the repository and client.
 */
package ru.oblavan.mizzle.ui.photos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;

public final class PhotoAlbumsFragment extends Fragment {

    private SwipeRefreshLayout refresh;
    private ProgressBar progress;
    private TextView empty;
    private PhotoAlbumsAdapter adapter;
    private PhotoRepository repository;
    private OpenVkApiClient apiClient;
    private AccountStore.Session session;
    // Incremented per request so callbacks from stale requests are ignored
    private int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_albums, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no session the inflated layout stays empty and the fields stay null, which is why
        // onDestroyView null-checks them.
        session = new AccountStore(requireContext()).getActiveSession();
        if (session == null) return;
        apiClient = new OpenVkApiClient(requireContext());
        repository = new PhotoRepository(requireContext(), apiClient, session);
        refresh = view.findViewById(R.id.albums_refresh);
        progress = view.findViewById(R.id.albums_progress);
        empty = view.findViewById(R.id.albums_empty);
        RecyclerView list = view.findViewById(R.id.albums_list);
        // Two columns, matching the span count of 2 passed to the spacing decoration.
        list.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        list.addItemDecoration(new GridSpacingDecoration(2, dp(8), true));
        adapter = new PhotoAlbumsAdapter(apiClient, album -> PhotoAlbumActivity.open(requireContext(),
                album.getOwnerId(), album.getId(), album.getTitle(), album.getDescription()));
        list.setAdapter(adapter);
        refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        // A swipe reuses loadAlbums, which starts a new generation and makes any older request's
        // callbacks ignored.
        refresh.setOnRefreshListener(this::loadAlbums);
        loadAlbums();
    }

    private void loadAlbums() {
        // For example, if generation 1 is still pending when the user refreshes, this becomes 2
        // and every later callback from request 1 returns early.
        final int requestGeneration = ++loadGeneration;
        // The centre spinner appears only when nothing is shown yet; with albums on screen the
        // swipe indicator is enough.
        progress.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        empty.setVisibility(View.GONE);
        repository.loadAlbums(session.getUserId(), new RepositoryCallback<ApiPage<PhotoAlbum>>() {
            @Override
            public void onCached(ApiPage<PhotoAlbum> value) {
                // The refresh indicator is left running here because the network result is still
                // on its way.
                if (!isAdded() || requestGeneration != loadGeneration) return;
                progress.setVisibility(View.GONE);
                showAlbums(value.getItems());
            }

            @Override
            public void onSuccess(ApiPage<PhotoAlbum> value) {
                if (!isAdded() || requestGeneration != loadGeneration) return;
                refresh.setRefreshing(false);
                progress.setVisibility(View.GONE);
                showAlbums(value.getItems());
            }

            @Override
            public void onFailure(ApiException exception) {
                if (!isAdded() || requestGeneration != loadGeneration) return;
                refresh.setRefreshing(false);
                progress.setVisibility(View.GONE);
                // Albums already on screen are kept, and the error text appears only when the grid
                // is empty; the snackbar offers a retry in both cases.
                if (adapter.getItemCount() == 0) {
                    empty.setText(R.string.albums_load_error);
                    empty.setVisibility(View.VISIBLE);
                }
                Snackbar.make(requireView(), R.string.albums_load_error, Snackbar.LENGTH_LONG)
                        .setAction(R.string.refresh, view -> loadAlbums()).show();
            }
        });
    }

    private void showAlbums(List<PhotoAlbum> values) {
        adapter.replaceAll(values);
        // The same TextView shows the error message too, so its text is reset before it may be
        // shown as the empty state.
        empty.setText(R.string.albums_empty);
        empty.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, for example 8 at density 2.75 gives 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes callbacks from any request still in flight return early.
        loadGeneration++;
        if (repository != null) repository.shutdown();
        if (apiClient != null) apiClient.shutdown();
        super.onDestroyView();
    }
}
