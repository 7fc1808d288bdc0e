/*
 * Loads the news feed and user walls for one session, showing a cached first page before asking
 * the network. For a first page, readCached passes any stored response to onCached and then starts
 * the network request; a successful first page writes its raw response back to the cache. Later
 * pages skip the cache in both directions. The closed flag, set by shutdown, is checked before the
 * request and in every callback, so results arriving after shutdown are dropped.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.repository.AccountScopedCache;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;

final class FeedRepository {
    private final OpenVkApiClient apiClient;
    private final AccountStore.Session session;
    private final AccountScopedCache cache;
    /**
     * Volatile so the value written by shutdown is seen by callbacks on whichever thread they run.
     */
    private volatile boolean closed;

    FeedRepository(Context context, OpenVkApiClient apiClient, AccountStore.Session session) {
        this.apiClient = apiClient;
        this.session = session;
        this.cache = new AccountScopedCache(context, session.getInstance(), session.getUserId());
    }

    /**
     * cursor must not be null. An empty cursor means the first page, which is the only one read
     * from and written to the cache. The home and global feeds use separate cache keys.
     */
    void loadFeed(final boolean global, final String cursor, final RepositoryCallback<ApiPage<FeedPost>> callback) {
        final String cacheKey = global ? "feed_global" : "feed_home";
        Runnable network = new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                apiClient.loadNewsfeed(session.getInstance(), session.getAccessToken(), global, cursor, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        if (closed) {
                            return;
                        }
                        ApiPage<FeedPost> page = parseFeed(value);
                        // Only the first page is stored, so the cached copy is always the top of
                        // the feed.
                        if (cursor.length() == 0) {
                            cache.write(cacheKey, value.toString());
                        }
                        callback.onSuccess(page);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!closed) {
                            callback.onFailure(exception);
                        }
                    }
                });
            }
        };
        if (cursor.length() == 0) {
            readCached(cacheKey, callback, network, false);
        } else {
            network.run();
        }
    }

    /**
     * The cache key combines owner and filter, e.g. owner 5 with filter "all" gives "wall_5_all",
     * so each filter of a wall is cached separately. Only offset 0 uses the cache.
     */
    void loadWall(final long ownerId, final int offset, final int count, final String filter,
                  final RepositoryCallback<ApiPage<FeedPost>> callback) {
        final String cacheKey = "wall_" + ownerId + "_" + filter;
        Runnable network = new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                apiClient.loadWall(session.getInstance(), session.getAccessToken(), ownerId, offset, count, filter, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        if (closed) {
                            return;
                        }
                        ApiPage<FeedPost> page = parseWall(value, offset);
                        if (offset == 0) {
                            cache.write(cacheKey, value.toString());
                        }
                        callback.onSuccess(page);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!closed) {
                            callback.onFailure(exception);
                        }
                    }
                });
            }
        };
        if (offset == 0) {
            readCached(cacheKey, callback, network, true);
        } else {
            network.run();
        }
    }

    /**
     * Only sets the flag. Any callback that checks it afterwards drops its result instead of
     * delivering it.
     */
    void shutdown() {
        closed = true;
    }

    /**
     * The network runnable runs after the read whether the cache was empty, held text that failed
     * to parse, or was delivered, so a cached page is always followed by a network request unless
     * closed. Parse errors of the cached text are ignored.
     */
    private void readCached(final String cacheKey, final RepositoryCallback<ApiPage<FeedPost>> callback,
                            final Runnable network, final boolean wall) {
        cache.read(cacheKey, new AccountScopedCache.ReadCallback() {
            @Override
            public void onRead(String value) {
                if (closed) {
                    return;
                }
                if (value != null) {
                    try {
                        JSONObject json = new JSONObject(value);
                        // Cached wall pages are parsed as offset 0 because only first pages are
                        // stored.
                        callback.onCached(wall ? parseWall(json, 0) : parseFeed(json));
                    } catch (Exception ignored) {
                    }
                }
                network.run();
            }
        });
    }

    /**
     * The feed total is just the number of posts in this page. Paging continues from next_from,
     * which is empty when the server sends none.
     */
    private ApiPage<FeedPost> parseFeed(JSONObject response) {
        List<FeedPost> posts = FeedPostParser.parse(response, session.getInstance());
        return new ApiPage<>(posts, posts.size(), response.optString("next_from", ""));
    }

    /**
     * The total comes from the server's count, else offset plus this page's size, e.g. offset 20
     * with 10 posts gives 30. Walls page by offset, so the cursor is empty.
     */
    private ApiPage<FeedPost> parseWall(JSONObject response, int offset) {
        List<FeedPost> posts = FeedPostParser.parse(response, session.getInstance());
        return new ApiPage<>(posts, response.optInt("count", offset + posts.size()), "");
    }
}
