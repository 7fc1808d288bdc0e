/*
 * Loads photo albums and album photos for one account. A cached copy of the raw JSON is reported
 * through onCached first, then a network request follows, whose response is cached and reported
 * through onSuccess, or whose error goes to onFailure. Only the album list and the first page of
 * photos use the cache. The closed flag set by shutdown is checked before each asynchronous step,
 * so once it is seen nothing more is cached or delivered. Responses are parsed by turning the
 * "items" array into model objects, skipping entries that fail to parse, and reading the total
 * "count".
 */
package ru.oblavan.mizzle.ui.photos;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.repository.AccountScopedCache;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;

final class PhotoRepository {

    private final AccountScopedCache cache;
    private final OpenVkApiClient apiClient;
    private final AccountStore.Session session;
    /**
     * volatile makes the write in shutdown visible to whichever thread runs the cache or network
     * callbacks.
     */
    private volatile boolean closed;

    PhotoRepository(Context context, OpenVkApiClient apiClient, AccountStore.Session session) {
        this.apiClient = apiClient;
        this.session = session;
        // The cache is keyed by instance and user id, so equal keys from different accounts do not
        // collide.
        this.cache = new AccountScopedCache(context, session.getInstance(), session.getUserId());
    }

    // Delivers the cached copy first (if any), then refreshes from the network
    void loadAlbums(long ownerId, RepositoryCallback<ApiPage<PhotoAlbum>> resultCallback) {
        // One entry per owner, for example "albums_42" for owner 42.
        final String key = "albums_" + ownerId;
        cache.read(key, new AccountScopedCache.ReadCallback() {
            @Override
            public void onRead(String value) {
                if (closed) return;
                if (value != null) {
                    // A corrupt cached entry, or an exception thrown from onCached, is swallowed
                    // so the network refresh still runs.
                    try { resultCallback.onCached(parseAlbums(new JSONObject(value))); } catch (Exception ignored) { }
                }
                // Checked again because shutdown may have happened while the cached copy was
                // parsed and delivered.
                if (closed) return;
                // Requests up to 100 albums starting at offset 0; no further pages of albums are
                // fetched.
                apiClient.loadPhotoAlbums(session.getInstance(), session.getAccessToken(), ownerId, 0, 100, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (closed) return;
                        // The raw response is stored before delivery, so the next load's cached
                        // copy already matches this result.
                        cache.write(key, response.toString());
                        resultCallback.onSuccess(parseAlbums(response));
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!closed) resultCallback.onFailure(exception);
                    }
                });
            }
        });
    }

    // Only the first page is cached; later pages go straight to the network
    void loadPhotos(long ownerId, String albumId, int offset, int count,
                    RepositoryCallback<ApiPage<GalleryPhoto>> resultCallback) {
        // One entry per album, for example "photos_42_7" for owner 42 and album "7".
        final String key = "photos_" + ownerId + "_" + albumId;
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                apiClient.loadAlbumPhotos(session.getInstance(), session.getAccessToken(), ownerId, albumId, offset, count, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (closed) return;
                        // Only offset 0 is written, so the entry always holds the first page,
                        // which is the only one read back.
                        if (offset == 0) cache.write(key, response.toString());
                        resultCallback.onSuccess(parsePhotos(response, offset));
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!closed) resultCallback.onFailure(exception);
                    }
                });
            }
        };
        // Later pages skip the cache read, and onCached is not called for them.
        if (offset != 0) {
            load.run();
            return;
        }
        cache.read(key, new AccountScopedCache.ReadCallback() {
            @Override
            public void onRead(String value) {
                if (closed) return;
                if (value != null) {
                    try { resultCallback.onCached(parsePhotos(new JSONObject(value), 0)); } catch (Exception ignored) { }
                }
                // The network load always follows the cache read, whether or not a cached copy was
                // delivered.
                load.run();
            }
        });
    }

    /**
     * Closing is one-way; nothing resets the flag.
     */
    void shutdown() {
        closed = true;
    }

    private static ApiPage<PhotoAlbum> parseAlbums(JSONObject response) {
        List<PhotoAlbum> albums = new ArrayList<>();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                PhotoAlbum album = PhotoAlbum.fromJson(items.optJSONObject(index));
                if (album != null) albums.add(album);
            }
        }
        // When "count" is absent, the total falls back to the number of albums parsed.
        return new ApiPage<>(albums, response.optInt("count", albums.size()), "");
    }

    private static ApiPage<GalleryPhoto> parsePhotos(JSONObject response, int offset) {
        List<GalleryPhoto> photos = new ArrayList<>();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                GalleryPhoto photo = GalleryPhoto.fromJson(items.optJSONObject(index));
                if (photo != null) photos.add(photo);
            }
        }
        // When "count" is absent, the total falls back to everything loaded so far: offset 40 with
        // 20 photos parsed gives 60.
        return new ApiPage<>(photos, response.optInt("count", offset + photos.size()), "");
    }
}
