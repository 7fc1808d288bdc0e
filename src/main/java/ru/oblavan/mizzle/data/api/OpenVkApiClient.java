/*
 * Wraps an OpenVK instance's VK-style HTTP API for an Android app. Each public call builds a
 * method URL and runs it on this client's own pool of four worker threads. It then unwraps the
 * JSON "response", or turns an error payload into an ApiException, and posts the outcome to the
 * main thread. Read-only calls go through executeRead, which repeats failed attempts as
 * ReadRetryPolicy allows, while login and writes run once. Images use a separate static pool, a
 * process-wide OkHttp disk cache and an in-memory bitmap LruCache, and identical concurrent image
 * requests share one download whose listeners are tracked per owning client. Profiles are cached
 * for fifteen minutes, and once shutdown closes the callback gate, no new work starts and queued
 * deliveries are dropped.
 */
package ru.oblavan.mizzle.data.api;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblavan.mizzle.data.repository.AccountScopedCache;
import ru.oblavan.mizzle.data.session.AccountStore;

/**
 * Generic OkHttp-based OpenVK API client with VK-compatible JSON parsing.
 */
public final class OpenVkApiClient {
    /**
     * Sent as the v query parameter on every method call built by methodEndpoint; the token
     * endpoint used by login does not carry it.
     */
    public static final String API_VERSION = "5.131";
    /**
     * Sent as client_name in the password-grant form that login posts.
     */
    public static final String CLIENT_NAME = "mizzle_android";

    /**
     * Connect timeout for both shared OkHttp clients; READ_TIMEOUT_SECONDS also serves as their
     * write timeout.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int READ_TIMEOUT_SECONDS = 30;
    /**
     * Disk budget of the OkHttp image cache: 96 × 1024 × 1024 = 100,663,296 bytes under the app
     * cache directory.
     */
    private static final long IMAGE_CACHE_BYTES = 96L * 1024L * 1024L;
    /**
     * Bounds for the in-memory bitmap cache: 8 << 20 is 8 MiB and 16 << 20 is 16 MiB;
     * ensureSharedClients clamps its memory-class estimate between them.
     */
    private static final int MIN_BITMAP_CACHE_BYTES = 8 << 20;
    private static final int MAX_BITMAP_CACHE_BYTES = 16 << 20;
    /**
     * 5 MiB cap, checked against both the declared Content-Length and the number of bytes actually
     * read.
     */
    private static final long MAX_IMAGE_BYTES = 5L * 1024L * 1024L;
    /**
     * 15 × 60 × 1000 = 900,000 ms; getCachedProfile discards older entries when they are looked
     * up.
     */
    private static final long PROFILE_CACHE_TTL_MILLIS = 15L * 60L * 1000L;

    /**
     * Static, so all client instances share these four download threads; shutdown stops only the
     * per-instance executor, not this pool.
     */
    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(4);
    /**
     * Main-thread handler for finishImageRequest, which is static and so cannot reach an
     * instance's mainHandler.
     */
    private static final Handler imageMainHandler = new Handler(Looper.getMainLooper());
    private static final Object imageRequestsLock = new Object();
    /**
     * In-flight downloads keyed by imageCacheKey and guarded by imageRequestsLock. An entry lives
     * from registration in loadBitmap until finishImageRequest or the last listener's cancellation
     * removes it, and its presence is how duplicate requests join one download.
     */
    private static final java.util.Map<String, ImageRequestState> imageRequests = new HashMap<>();
    private static final Object profileCacheLock = new Object();
    /**
     * LruCache with the default size of one per entry, so it holds at most 48 profiles; every
     * access goes through profileCacheLock.
     */
    private static final LruCache<String, CachedProfile> profileCache = new LruCache<>(48);

    /**
     * Created once by ensureSharedClients and then reused by every instance; volatile so other
     * threads see the fully built objects.
     */
    private static volatile OkHttpClient sharedHttpClient;
    private static volatile OkHttpClient sharedImageHttpClient;
    private static volatile Cache sharedImageCache;
    private static volatile LruCache<String, Bitmap> sharedBitmapCache;

    private final Context appContext;
    private final OkHttpClient httpClient;
    private final OkHttpClient imageHttpClient;
    private final ExecutorService executor;
    private final Handler mainHandler;
    /**
     * Closed by shutdown; execute, postIfOpen, loadBitmap and OwnedImageCallback all consult it
     * before starting work or delivering results.
     */
    private final CallbackGate callbackGate = new CallbackGate();

    /**
     * Keeps the application context rather than the caller's. The shared HTTP clients and caches
     * are created on first construction, while each instance gets its own four-thread executor and
     * main-thread handler.
     */
    public OpenVkApiClient(Context context) {
        appContext = context.getApplicationContext();
        ensureSharedClients(appContext);
        httpClient = sharedHttpClient;
        imageHttpClient = sharedImageHttpClient;
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Normalises with plain HTTP refused; the rules themselves live in InstanceUrl.
     */
    public static String normalizeInstance(String rawInstance) throws ApiException {
        return InstanceUrl.normalize(rawInstance, false);
    }

    public static String normalizeInstance(String rawInstance, boolean allowInsecureHttp) throws ApiException {
        return InstanceUrl.normalize(rawInstance, allowInsecureHttp);
    }

    /**
     * Delegates with allowInsecureHttp set to false, so a plain-HTTP instance makes this overload
     * fail with an ApiException through the callback.
     */
    public void login(
        final String instance,
        final String username,
        final String password,
        final String twoFactorCode,
        final ApiCallback<LoginResult> callback
    ) {
        login(instance, username, password, twoFactorCode, false, callback);
    }

    /**
     * Posts a password grant to the instance's token endpoint and returns the access token and
     * user id. It runs through execute, not executeRead, so a failed login is not repeated
     * automatically.
     */
    public void login(
        final String instance,
        final String username,
        final String password,
        final String twoFactorCode,
        final boolean allowInsecureHttp,
        final ApiCallback<LoginResult> callback
    ) {
        execute(callback, new RequestTask<LoginResult>() {
            @Override
            public LoginResult run() throws ApiException {
                // Checked inside the task, so the refusal reaches the callback as a failure on the
                // main thread instead of being thrown to the caller.
                if (InstanceUrl.isInsecure(instance) && !allowInsecureHttp) {
                    throw new ApiException("HTTP login requires explicit confirmation");
                }
                // The token endpoint sits beside method rather than under it, so endpoint is used
                // directly and no v parameter is added.
                HttpUrl url = endpoint(instance, "token");
                FormBody.Builder form = new FormBody.Builder()
                    .add("grant_type", "password")
                    .add("username", username)
                    .add("password", password)
                    .add("client_name", CLIENT_NAME);
                // A null or empty code is left out of the form entirely, so the request then
                // carries no code field.
                if (!TextUtils.isEmpty(twoFactorCode)) {
                    form.add("code", twoFactorCode);
                }
                Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent())
                    .post(form.build())
                    .build();
                // performJson still returns the body of a non-2xx response when it holds an error
                // payload, so throwIfApiError can surface the server's own message here.
                JSONObject response = performJson(request);
                throwIfApiError(response);
                String token = response.optString("access_token", null);
                long userId = response.optLong("user_id", 0L);
                // Both values are required: a token with user_id missing or 0 is rejected just
                // like a response without a token.
                if (TextUtils.isEmpty(token) || userId <= 0L) {
                    throw new ApiException("The token response has no access token or user id");
                }
                return new LoginResult(token, userId);
            }
        });
    }

    public void loadNewsfeed(
        final String instance,
        final String accessToken,
        final boolean global,
        final String startFrom,
        final ApiCallback<JSONObject> callback
    ) {
        // Runs as a read, so failures are retried as ReadRetryPolicy allows; global switches
        // between newsfeed.getGlobal and newsfeed.get with the same 20-item page.
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl.Builder urlBuilder = methodEndpoint(
                    instance,
                    global ? "newsfeed.getGlobal" : "newsfeed.get",
                    null
                ).newBuilder()
                    .addQueryParameter("count", "20")
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("fields", "photo_50,verified");
                // Sent only when non-empty, so passing null or an empty string leaves the
                // parameter off the query.
                if (!TextUtils.isEmpty(startFrom)) {
                    urlBuilder.addQueryParameter("start_from", startFrom);
                }
                HttpUrl url = urlBuilder.build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Adds or removes this account's like on a wall post and returns the likes field from the
     * response object, or -1 when it is absent. It uses execute, so a failed toggle is not
     * retried.
     */
    public void setPostLike(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long postId,
        final boolean liked,
        final ApiCallback<Integer> callback
    ) {
        execute(callback, new RequestTask<Integer>() {
            @Override
            public Integer run() throws ApiException {
                HttpUrl url = methodEndpoint(
                    instance,
                    liked ? "likes.add" : "likes.delete",
                    null
                ).newBuilder()
                    .addQueryParameter("type", "post")
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("item_id", String.valueOf(postId))
                    .build();
                JSONObject response = responseObject(performJson(authorisedRequest(url, accessToken)));
                return response.optInt("likes", -1);
            }
        });
    }

    /**
     * Casts a vote and then reloads the poll, returning the polls.getById response object. Both
     * calls run in sequence on the same worker thread, and the reload happens only after the vote
     * is accepted.
     */
    public void votePoll(
        final String instance,
        final String accessToken,
        final long pollId,
        final List<Long> answerIds,
        final ApiCallback<JSONObject> callback
    ) {
        execute(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                StringBuilder joined = new StringBuilder();
                // Joins only positive, non-null ids: [3, null, 0, 7] becomes "3,7". A list that
                // this filter leaves empty fails before any request is sent.
                for (Long answerId : answerIds) {
                    if (answerId != null && answerId > 0L) {
                        if (joined.length() > 0) {
                            joined.append(',');
                        }
                        joined.append(answerId);
                    }
                }
                if (joined.length() == 0) {
                    throw new ApiException("Choose at least one poll answer");
                }
                HttpUrl addUrl = methodEndpoint(instance, "polls.addVote", null).newBuilder()
                    .addQueryParameter("poll_id", String.valueOf(pollId))
                    .addQueryParameter("answer_ids", joined.toString())
                    .build();
                // polls.addVote must answer exactly 1. Any other number, or an object without
                // comment_id or id (which responseLong reads as 0), is treated as a rejected vote.
                long result = responseLong(performJson(authorisedRequest(addUrl, accessToken)));
                if (result != 1L) {
                    throw new ApiException("The poll vote was not accepted");
                }
                HttpUrl pollUrl = methodEndpoint(instance, "polls.getById", null).newBuilder()
                    .addQueryParameter("poll_id", String.valueOf(pollId))
                    .build();
                return responseObject(performJson(authorisedRequest(pollUrl, accessToken)));
            }
        });
    }

    /**
     * Photo counterpart of setPostLike, with the same likes.add/likes.delete switch and -1 when
     * the count is missing.
     */
    public void setPhotoLike(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long photoId,
        final boolean liked,
        final ApiCallback<Integer> callback
    ) {
        execute(callback, new RequestTask<Integer>() {
            @Override
            public Integer run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, liked ? "likes.add" : "likes.delete", null)
                    .newBuilder()
                    .addQueryParameter("type", "photo")
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("item_id", String.valueOf(photoId))
                    .build();
                JSONObject response = responseObject(performJson(authorisedRequest(url, accessToken)));
                return response.optInt("likes", -1);
            }
        });
    }

    /**
     * Fetches one page of a post's comments from offset, with sort=asc, need_likes and extended
     * profiles; it runs as a read, so transient failures are retried.
     */
    public void loadPostComments(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long postId,
        final int offset,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "wall.getComments", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("post_id", String.valueOf(postId))
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("sort", "asc")
                    .addQueryParameter("need_likes", "1")
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("fields", "photo_50")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Same paging as loadPostComments but for photos, and without a sort parameter, so the
     * server's default order applies.
     */
    public void loadPhotoComments(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long photoId,
        final int offset,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "photos.getComments", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("photo_id", String.valueOf(photoId))
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("need_likes", "1")
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("fields", "photo_50")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Returns the new comment's id. responseLong accepts a bare number or an object with
     * comment_id or id, and any result of 0 or less is reported as a failure.
     */
    public void createPhotoComment(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long photoId,
        final String message,
        final ApiCallback<Long> callback
    ) {
        execute(callback, new RequestTask<Long>() {
            @Override
            public Long run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "photos.createComment", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("photo_id", String.valueOf(photoId))
                    .addQueryParameter("message", message)
                    .build();
                long commentId = responseLong(performJson(authorisedRequest(url, accessToken)));
                if (commentId <= 0L) {
                    throw new ApiException("The comment response has no comment id");
                }
                return commentId;
            }
        });
    }

    /**
     * Unlike createPhotoComment, this requires an object response and reads only comment_id from
     * it. A replyToComment of 0 or less sends a top-level comment.
     */
    public void createPostComment(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long postId,
        final String message,
        final long replyToComment,
        final ApiCallback<Long> callback
    ) {
        execute(callback, new RequestTask<Long>() {
            @Override
            public Long run() throws ApiException {
                HttpUrl.Builder builder = methodEndpoint(instance, "wall.createComment", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("post_id", String.valueOf(postId))
                    .addQueryParameter("message", message);
                if (replyToComment > 0L) {
                    builder.addQueryParameter("reply_to_comment", String.valueOf(replyToComment));
                }
                JSONObject response = responseObject(performJson(authorisedRequest(builder.build(), accessToken)));
                long commentId = response.optLong("comment_id", 0L);
                if (commentId <= 0L) {
                    throw new ApiException("The comment response has no comment id");
                }
                return commentId;
            }
        });
    }

    /**
     * Comment counterpart of setPostLike; ownerId identifies the wall the comment lives on, and -1
     * is returned when the response has no likes field.
     */
    public void setCommentLike(
        final String instance,
        final String accessToken,
        final long ownerId,
        final long commentId,
        final boolean liked,
        final ApiCallback<Integer> callback
    ) {
        execute(callback, new RequestTask<Integer>() {
            @Override
            public Integer run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, liked ? "likes.add" : "likes.delete", null)
                    .newBuilder()
                    .addQueryParameter("type", "comment")
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("item_id", String.valueOf(commentId))
                    .build();
                JSONObject response = responseObject(performJson(authorisedRequest(url, accessToken)));
                return response.optInt("likes", -1);
            }
        });
    }

    /**
     * photoIds is sent unchanged as the photos parameter, and the response must be a JSON array
     * rather than an object.
     */
    public void loadPhotoDetails(
        final String instance,
        final String accessToken,
        final String photoIds,
        final ApiCallback<JSONArray> callback
    ) {
        executeRead(callback, new RequestTask<JSONArray>() {
            @Override
            public JSONArray run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "photos.getById", null).newBuilder()
                    .addQueryParameter("photos", photoIds)
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("photo_sizes", "1")
                    .build();
                return responseArray(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Pages through an owner's albums with need_system, need_covers and photo_sizes set; offset
     * and count are passed as given.
     */
    public void loadPhotoAlbums(
        final String instance,
        final String accessToken,
        final long ownerId,
        final int offset,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "photos.getAlbums", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("need_system", "1")
                    .addQueryParameter("need_covers", "1")
                    .addQueryParameter("photo_sizes", "1")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * albumId is a string and is sent verbatim, so callers choose its exact form.
     */
    public void loadAlbumPhotos(
        final String instance,
        final String accessToken,
        final long ownerId,
        final String albumId,
        final int offset,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "photos.get", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("album_id", albumId)
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("photo_sizes", "1")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Returns true only when the liked field equals 1; a missing field reads as 0 and so yields
     * false.
     */
    public void loadPhotoLikeState(
        final String instance,
        final String accessToken,
        final long userId,
        final long ownerId,
        final long photoId,
        final ApiCallback<Boolean> callback
    ) {
        executeRead(callback, new RequestTask<Boolean>() {
            @Override
            public Boolean run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "likes.isLiked", null).newBuilder()
                    .addQueryParameter("user_id", String.valueOf(userId))
                    .addQueryParameter("type", "photo")
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("item_id", String.valueOf(photoId))
                    .build();
                JSONObject response = responseObject(performJson(authorisedRequest(url, accessToken)));
                return response.optInt("liked", 0) == 1;
            }
        });
    }

    /**
     * Calls users.get without user_ids and takes the first element of the returned array; an empty
     * array fails with an ApiException.
     */
    public void loadCurrentUser(
        final String instance,
        final String accessToken,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "users.get", null).newBuilder()
                    .addQueryParameter("fields", "photo_200,verified")
                    .build();
                JSONArray response = responseArray(performJson(authorisedRequest(url, accessToken)));
                JSONObject user = response.optJSONObject(0);
                if (user == null) {
                    throw new ApiException("The current user profile is missing");
                }
                return user;
            }
        });
    }

    public void loadUserProfile(
        final String instance,
        final String accessToken,
        final long userId,
        final ApiCallback<JSONObject> callback
    ) {
        // Key joins the instance string and the id with '#', so the same user id on two instances
        // is cached separately.
        final String cacheKey = instance + '#' + userId;
        // A fresh hit skips the executor and the retry path: the copy is posted straight to the
        // main thread, still subject to the callback gate.
        final JSONObject cached = getCachedProfile(cacheKey);
        if (cached != null) {
            postIfOpen(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(cached);
                }
            });
            return;
        }
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "users.get", null).newBuilder()
                    .addQueryParameter("user_ids", String.valueOf(userId))
                    .addQueryParameter(
                        "fields",
                        "photo_200,photo_200_orig,photo_400_orig,status,screen_name,online,last_seen,city,country,home_town,bdate,sex,relation,contacts,connections,education,activities,interests,music,movies,tv,books,games,quotes,email,telegram,nickname,about,counters,reg_date,friend_status,verified,is_dead,custom_fields"
                    )
                    .build();
                JSONArray response = responseArray(performJson(authorisedRequest(url, accessToken)));
                JSONObject user = response.optJSONObject(0);
                if (user == null) {
                    throw new ApiException("The user profile is missing");
                }
                // Only successful fetches are stored, and the stored copy answers further calls
                // for the next 15 minutes.
                cacheProfile(cacheKey, user);
                return user;
            }
        });
    }

    public void loadFriends(
        final String instance,
        final String accessToken,
        final long userId,
        final int page,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "friends.get", null).newBuilder()
                    .addQueryParameter("user_id", String.valueOf(userId))
                    .addQueryParameter("offset", String.valueOf(page * count))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("fields", "photo_100,online,last_seen,status,screen_name,deactivated,verified")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Pages through a user's communities; filter is sent verbatim, and extended=1 with a long
     * field list is always requested.
     */
    public void loadCommunities(
        final String instance,
        final String accessToken,
        final long userId,
        final int offset,
        final int count,
        final String filter,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "groups.get", null).newBuilder()
                    .addQueryParameter("user_id", String.valueOf(userId))
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("filter", filter)
                    .addQueryParameter("extended", "1")
                    .addQueryParameter(
                        "fields",
                        "photo_100,photo_200,verified,members_count,description,site,screen_name,is_member,can_post,counters,start_date"
                    )
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    public void loadCommunityProfile(
        final String instance,
        final String accessToken,
        final long communityId,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "groups.getById", null).newBuilder()
                    .addQueryParameter("group_id", String.valueOf(Math.abs(communityId)))
                    .addQueryParameter(
                        "fields",
                        "photo_200,photo_200_orig,photo_400_orig,photo_max,verified,members_count,description,site,contacts,screen_name,is_member,is_admin,can_post,counters,start_date"
                    )
                    .build();
                JSONArray response = responseArray(performJson(authorisedRequest(url, accessToken)));
                JSONObject community = response.optJSONObject(0);
                if (community == null) {
                    throw new ApiException("The community profile is missing");
                }
                return community;
            }
        });
    }

    public void setCommunityMembership(
        final String instance,
        final String accessToken,
        final long communityId,
        final boolean join,
        final ApiCallback<Integer> callback
    ) {
        execute(callback, new RequestTask<Integer>() {
            @Override
            public Integer run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, join ? "groups.join" : "groups.leave", null)
                    .newBuilder()
                    .addQueryParameter("group_id", String.valueOf(Math.abs(communityId)))
                    .build();
                // The numeric result of groups.join or groups.leave is narrowed to int.
                return (int) responseLong(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    public void loadFriendRequests(
        final String instance,
        final String accessToken,
        final int page,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                // Same page-to-offset conversion as loadFriends: page 1 with count 20 sends offset
                // 20.
                HttpUrl url = methodEndpoint(instance, "friends.getRequests", null).newBuilder()
                    .addQueryParameter("offset", String.valueOf(page * count))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("fields", "photo_100,online,last_seen,status,screen_name,deactivated,verified")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Sends friends.add for userId and returns its numeric result narrowed to int; it runs once
     * without retry.
     */
    public void setFriendRequest(
        final String instance,
        final String accessToken,
        final long userId,
        final ApiCallback<Integer> callback
    ) {
        execute(callback, new RequestTask<Integer>() {
            @Override
            public Integer run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "friends.add", null).newBuilder()
                    .addQueryParameter("user_id", String.valueOf(userId))
                    .build();
                return (int) responseLong(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Sends query verbatim as q; offset and count page through the results.
     */
    public void searchUsers(
        final String instance,
        final String accessToken,
        final String query,
        final int offset,
        final int count,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "users.search", null).newBuilder()
                    .addQueryParameter("q", query)
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("fields", "photo_100,online,last_seen,status,screen_name,deactivated,friend_status,verified")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Returns a new JSONObject parsed from the stored string, so a caller can modify its copy
     * without touching the cache. An entry stored 900,001 ms ago is removed and null is returned;
     * an unparseable stored string is evicted in the same way.
     */
    private static JSONObject getCachedProfile(String cacheKey) {
        synchronized (profileCacheLock) {
            CachedProfile cached = profileCache.get(cacheKey);
            if (cached == null
                || System.currentTimeMillis() - cached.storedAt > PROFILE_CACHE_TTL_MILLIS) {
                if (cached != null) {
                    profileCache.remove(cacheKey);
                }
                return null;
            }
            try {
                return new JSONObject(cached.json);
            } catch (JSONException e) {
                profileCache.remove(cacheKey);
                return null;
            }
        }
    }

    /**
     * Stores the serialised text with the current time; a later put for the same key replaces it
     * and restarts its 15-minute window.
     */
    private static void cacheProfile(String cacheKey, JSONObject profile) {
        synchronized (profileCacheLock) {
            profileCache.put(
                cacheKey,
                new CachedProfile(profile.toString(), System.currentTimeMillis())
            );
        }
    }

    public void loadWall(
        final String instance,
        final String accessToken,
        final long ownerId,
        final int offset,
        final int count,
        final String filter,
        final ApiCallback<JSONObject> callback
    ) {
        // Pages through an owner's wall; filter is sent verbatim, and extended=1 asks for author
        // data with photo_50 and verified fields.
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "wall.get", null).newBuilder()
                    .addQueryParameter("owner_id", String.valueOf(ownerId))
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("count", String.valueOf(count))
                    .addQueryParameter("filter", filter)
                    .addQueryParameter("extended", "1")
                    .addQueryParameter("fields", "photo_50,verified")
                    .build();
                return responseObject(performJson(authorisedRequest(url, accessToken)));
            }
        });
    }

    /**
     * Full-size decode in ARGB_8888; with zero dimensions and no low-memory flag, the cache key is
     * the raw URL, so getCachedBitmap(url) finds the result.
     */
    public ImageRequestHandle loadBitmap(String imageUrl, ApiCallback<Bitmap> callback) {
        return loadBitmap(imageUrl, 0, 0, false, callback);
    }

    /**
     * Downsampled RGB_565 decode stored under a size-specific key, so previews of one URL at
     * different sizes are separate cache entries.
     */
    public ImageRequestHandle loadBitmapPreview(
        String imageUrl,
        int requestedWidth,
        int requestedHeight,
        ApiCallback<Bitmap> callback
    ) {
        return loadBitmap(imageUrl, requestedWidth, requestedHeight, true, callback);
    }

    /**
     * Serves a bitmap from memory, joins a running download for the same key, or starts a new one
     * on the shared image pool. The returned handle detaches only this caller's listener.
     */
    private ImageRequestHandle loadBitmap(
        final String imageUrl,
        final int requestedWidth,
        final int requestedHeight,
        final boolean preferLowMemory,
        ApiCallback<Bitmap> callback
    ) {
        // After shutdown an inert handle is returned and the callback is never invoked.
        if (!callbackGate.isOpen()) {
            return ImageRequestHandle.none();
        }
        final String cacheKey = imageCacheKey(
            imageUrl,
            requestedWidth,
            requestedHeight,
            preferLowMemory
        );
        // Tags the caller's callback with this client as owner, so shutdown and handle
        // cancellation can find and silence it.
        OwnedImageCallback ownedCallback = new OwnedImageCallback(this, callback);
        Bitmap cached = sharedBitmapCache == null ? null : sharedBitmapCache.get(cacheKey);
        // A memory hit is delivered synchronously on the calling thread rather than posted, and
        // the handle is inert because there is nothing to cancel.
        if (cached != null) {
            ownedCallback.onSuccess(cached);
            return ImageRequestHandle.none();
        }
        // Built before taking the lock so the critical section only checks and registers.
        final ImageRequestState requestState = new ImageRequestState();
        requestState.callbacks.add(ownedCallback);
        synchronized (imageRequestsLock) {
            // Re-checked under the lock: removeImageCallbacks takes the same lock, so a listener
            // cannot be added after shutdown purged this client's listeners.
            if (!callbackGate.isOpen()) {
                return ImageRequestHandle.none();
            }
            ImageRequestState pending = imageRequests.get(cacheKey);
            // A download for this key is already running: join it rather than fetch twice, and
            // hand back a handle that detaches only this listener.
            if (pending != null) {
                pending.callbacks.add(ownedCallback);
                return new ImageRequestHandle(cacheKey, ownedCallback);
            }
            imageRequests.put(cacheKey, requestState);
        }
        // The bitmap is put in the memory cache before listeners are notified, so a listener that
        // calls getCachedBitmap or getCachedBitmapPreview finds it.
        imageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = downloadBitmap(
                        cacheKey,
                        requestState,
                        imageUrl,
                        requestedWidth,
                        requestedHeight,
                        preferLowMemory
                    );
                    if (sharedBitmapCache != null) {
                        sharedBitmapCache.put(cacheKey, bitmap);
                    }
                    finishImageRequest(cacheKey, requestState, bitmap, null);
                } catch (ApiException e) {
                    finishImageRequest(cacheKey, requestState, null, e);
                } catch (RuntimeException e) {
                    finishImageRequest(
                        cacheKey,
                        requestState,
                        null,
                        new ApiException("Unexpected image client error", e)
                    );
                }
            }
        });
        return new ImageRequestHandle(cacheKey, ownedCallback);
    }

    /**
     * Uses the raw URL as the key, which matches only full-size loads made through the public
     * loadBitmap.
     */
    public Bitmap getCachedBitmap(String imageUrl) {
        return sharedBitmapCache == null ? null : sharedBitmapCache.get(imageUrl);
    }

    /**
     * Builds the same key loadBitmapPreview uses, so the size must match exactly: a 200x100 lookup
     * will not find a 400x200 preview.
     */
    public Bitmap getCachedBitmapPreview(String imageUrl, int requestedWidth, int requestedHeight) {
        String key = imageCacheKey(imageUrl, requestedWidth, requestedHeight, true);
        return sharedBitmapCache == null ? null : sharedBitmapCache.get(key);
    }

    /**
     * Fetches and decodes one image for a registered request. It throws ApiException for a
     * rejected address, a cancelled request, an HTTP failure, an oversize body or undecodable
     * data.
     */
    private Bitmap downloadBitmap(
        String requestKey,
        ImageRequestState requestState,
        String rawUrl,
        int requestedWidth,
        int requestedHeight,
        boolean preferLowMemory
    ) throws ApiException {
        // HttpUrl.parse returns null for malformed input, and isImageUrlAllowed rejects null.
        HttpUrl url = HttpUrl.parse(rawUrl);
        if (!isImageUrlAllowed(url)) {
            throw new ApiException("The image address is invalid or insecure");
        }
        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", userAgent())
            .get()
            .build();
        Call call = imageHttpClient.newCall(request);
        // Registers the call under the lock so cancellation can abort it. If every listener left
        // or the entry was replaced before this point, the call is cancelled and the download ends
        // without network traffic.
        synchronized (imageRequestsLock) {
            ImageRequestState pending = imageRequests.get(requestKey);
            if (pending != requestState || pending.callbacks.isEmpty()) {
                call.cancel();
                throw new ApiException("Image request cancelled");
            }
            pending.call = call;
        }
        try (Response response = call.execute()) {
            // The image client follows redirects, so the final URL can differ from the requested
            // one. It must still pass isImageUrlAllowed, and an HTTPS request may not end on plain
            // HTTP.
            HttpUrl finalUrl = response.request().url();
            if (!isImageUrlAllowed(finalUrl)
                || (url.isHttps() && !finalUrl.isHttps())) {
                throw new ApiException("The image redirect is insecure");
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new ApiException(response.code(), "The image could not be loaded");
            }
            // contentLength() is -1 when the length is unknown, which passes this check; the byte
            // count actually read is tested again below.
            if (response.body().contentLength() > MAX_IMAGE_BYTES) {
                throw new ApiException("The image is too large");
            }
            byte[] body = response.body().bytes();
            if (body.length > MAX_IMAGE_BYTES) {
                throw new ApiException("The image is too large");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With both dimensions positive, a bounds-only decode reads the pixel size first and
            // picks a power-of-two sample size. A zero or negative dimension keeps full
            // resolution.
            if (requestedWidth > 0 && requestedHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(body, 0, body.length, options);
                options.inSampleSize = sampleSize(
                    options.outWidth, options.outHeight, requestedWidth, requestedHeight);
                options.inJustDecodeBounds = false;
            }
            // RGB_565 uses two bytes per pixel instead of four, halving memory; dithering softens
            // the banding from the reduced colour depth.
            if (preferLowMemory) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
            // decodeByteArray returns null for data it cannot decode, which becomes an explicit
            // failure here.
            if (bitmap == null) {
                throw new ApiException("The server returned an invalid image");
            }
            return bitmap;
        } catch (IOException e) {
            throw new ApiException("Image network error: " + e.getMessage(), e);
        }
    }

    /**
     * Largest power of two that keeps both decoded sides at or above the target; any non-positive
     * input gives 1, meaning no downsampling.
     */
    private static int sampleSize(
        int sourceWidth,
        int sourceHeight,
        int targetWidth,
        int targetHeight
    ) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return 1;
        }
        int sampleSize = 1;
        // Doubles while halving again still leaves both sides at least the target. For 4000x3000
        // toward 500x400 it goes 1 to 2 to 4; at 8 the height would be 375, below 400, so 4 is
        // returned and the decode is 1000x750.
        while (sourceWidth / (sampleSize * 2) >= targetWidth
            && sourceHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A 200x100 low-memory preview becomes the URL plus "#preview=200x100:565"; negative sizes are
     * written as 0, and only the plain full-size case uses the bare URL.
     */
    private static String imageCacheKey(
        String rawUrl,
        int requestedWidth,
        int requestedHeight,
        boolean preferLowMemory
    ) {
        if (!preferLowMemory && requestedWidth <= 0 && requestedHeight <= 0) {
            return rawUrl;
        }
        return rawUrl + "#preview="
            + Math.max(0, requestedWidth) + 'x'
            + Math.max(0, requestedHeight)
            + (preferLowMemory ? ":565" : ":8888");
    }

    /**
     * Delivers only if requestState is still the registered entry; if cancellation already removed
     * it, no one is told, though a successful bitmap is already cached. The listener list is
     * copied under the lock, then each callback runs on the main thread, where OwnedImageCallback
     * re-checks its own cancellation and its owner's gate.
     */
    private static void finishImageRequest(
        final String cacheKey,
        final ImageRequestState requestState,
        final Bitmap bitmap,
        final ApiException exception
    ) {
        final List<OwnedImageCallback> callbacks;
        synchronized (imageRequestsLock) {
            ImageRequestState pending = imageRequests.get(cacheKey);
            if (pending != requestState) {
                return;
            }
            imageRequests.remove(cacheKey);
            callbacks = new ArrayList<>(pending.callbacks);
        }
        imageMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OwnedImageCallback ownedCallback : callbacks) {
                    if (exception == null) {
                        ownedCallback.onSuccess(bitmap);
                    } else {
                        ownedCallback.onFailure(exception);
                    }
                }
            }
        });
    }

    /**
     * Built without an Authorization header, so it needs no token and works before login.
     */
    public void getInstanceInfo(final String instance, final ApiCallback<JSONObject> callback) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "ovk.aboutInstance", null).newBuilder()
                    .addQueryParameter("fields", "statistics")
                    .build();
                return responseObject(performJson(new Request.Builder().url(url).header("User-Agent", userAgent()).get().build()));
            }
        });
    }

    /**
     * Resolves a screen name with utils.resolveScreenName. For two specific error codes, it falls
     * back to exact-match searches among users and then groups.
     */
    public void resolveScreenName(
        final String instance,
        final String accessToken,
        final String screenName,
        final ApiCallback<JSONObject> callback
    ) {
        executeRead(callback, new RequestTask<JSONObject>() {
            @Override
            public JSONObject run() throws ApiException {
                HttpUrl url = methodEndpoint(instance, "utils.resolveScreenName", null).newBuilder()
                    .addQueryParameter("screen_name", screenName)
                    .build();
                try {
                    return responseObject(performJson(authorisedRequest(url, accessToken)));
                } catch (ApiException defaultResolverFailure) {
                    // Only error codes 3 and 104 trigger the search fallback; any other failure
                    // propagates unchanged.
                    if (defaultResolverFailure.getCode() != 3
                        && defaultResolverFailure.getCode() != 104) {
                        throw defaultResolverFailure;
                    }
                    // Users are searched first; groups are searched only when no user has that
                    // exact screen name.
                    JSONObject match = searchExactScreenName(
                        instance,
                        accessToken,
                        screenName,
                        "users.search",
                        "user"
                    );
                    if (match == null) {
                        match = searchExactScreenName(
                            instance,
                            accessToken,
                            screenName,
                            "groups.search",
                            "group"
                        );
                    }
                    if (match == null) {
                        // When neither search matches, the resolver's original error is reported,
                        // not an empty result.
                        throw defaultResolverFailure;
                    }
                    return match;
                }
            }
        });
    }

    /**
     * Runs one search of up to 20 results and returns a small object for the first item whose
     * screen name matches, or null if none does or the response has no items array.
     */
    private JSONObject searchExactScreenName(
        String instance,
        String accessToken,
        String screenName,
        String method,
        String type
    ) throws ApiException {
        HttpUrl url = methodEndpoint(instance, method, null).newBuilder()
            .addQueryParameter("q", screenName)
            .addQueryParameter("count", "20")
            .addQueryParameter("fields", "screen_name")
            .build();
        JSONObject response = responseObject(performJson(authorisedRequest(url, accessToken)));
        JSONArray items = response.optJSONArray("items");
        if (items == null) {
            return null;
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Search results can be approximate, so only a case-insensitive exact match on
            // screen_name is accepted.
            if (item == null || !screenName.equalsIgnoreCase(item.optString("screen_name", ""))) {
                continue;
            }
            // optLong yields 0 when id is missing or not numeric, and such items are skipped.
            long id = item.optLong("id");
            if (id == 0L) {
                continue;
            }
            // Result has object_id and type fields, such as {"object_id":17,"type":"group"}.
            JSONObject result = new JSONObject();
            try {
                result.put("object_id", id);
                result.put("type", type);
            } catch (JSONException e) {
                throw new ApiException("Unable to build the resolved screen name", e);
            }
            return result;
        }
        return null;
    }

    /**
     * Runs on the executor because measuring the disk caches touches the file system.
     */
    public void loadCacheStats(ApiCallback<CacheStats> callback) {
        execute(callback, new RequestTask<CacheStats>() {
            @Override
            public CacheStats run() throws ApiException {
                return cacheStats();
            }
        });
    }

    /**
     * Clears memory bitmaps, cached profiles, the account-scoped store and the OkHttp disk cache
     * in that order, then returns fresh stats. If the disk eviction fails, the earlier caches have
     * already been cleared.
     */
    public void clearCaches(ApiCallback<CacheStats> callback) {
        execute(callback, new RequestTask<CacheStats>() {
            @Override
            public CacheStats run() throws ApiException {
                if (sharedBitmapCache != null) {
                    sharedBitmapCache.evictAll();
                }
                synchronized (profileCacheLock) {
                    profileCache.evictAll();
                }
                AccountScopedCache.clear(appContext);
                try {
                    if (sharedImageCache != null) {
                        sharedImageCache.evictAll();
                    }
                } catch (IOException e) {
                    throw new ApiException("Unable to clear the image cache", e);
                }
                return cacheStats();
            }
        });
    }

    /**
     * Disk bytes add the account-scoped store to the OkHttp image cache. Memory bytes come from
     * the bitmap LruCache's byte-based size, and profiles are counted as entries.
     */
    private CacheStats cacheStats() throws ApiException {
        long diskBytes = AccountScopedCache.size(appContext);
        try {
            if (sharedImageCache != null) {
                diskBytes += sharedImageCache.size();
            }
        } catch (IOException e) {
            throw new ApiException("Unable to read the image cache", e);
        }
        long memoryBytes = sharedBitmapCache == null ? 0L : sharedBitmapCache.size();
        int profileEntries;
        synchronized (profileCacheLock) {
            profileEntries = profileCache.size();
        }
        return new CacheStats(memoryBytes, diskBytes, profileEntries);
    }

    /** Prevents queued callbacks from publishing results after this client is shut down. */
    public void shutdown() {
        // Closing the gate first stops execute and loadBitmap from accepting work and stops any
        // delivery already posted from running.
        callbackGate.close();
        // Detaches only this client's image listeners; downloads shared with other clients keep
        // going.
        removeImageCallbacks(this);
        // shutdownNow interrupts running tasks; a retry sleep then ends in a failure that the
        // closed gate discards.
        executor.shutdownNow();
    }

    /**
     * Walks indices backwards so removing one entry does not shift those still to be visited. A
     * request left with no listeners from any client has its call cancelled, if it has one, and is
     * dropped from the map; downloadBitmap then sees the missing entry.
     */
    private static void removeImageCallbacks(OpenVkApiClient owner) {
        synchronized (imageRequestsLock) {
            Iterator<java.util.Map.Entry<String, ImageRequestState>> requestIterator =
                imageRequests.entrySet().iterator();
            while (requestIterator.hasNext()) {
                ImageRequestState requestState = requestIterator.next().getValue();
                List<OwnedImageCallback> callbacks = requestState.callbacks;
                for (int index = callbacks.size() - 1; index >= 0; index--) {
                    if (callbacks.get(index).owner != owner) {
                        continue;
                    }
                    callbacks.get(index).cancel();
                    callbacks.remove(index);
                }
                // Requests that still have listeners from other clients stay registered and keep
                // downloading.
                if (callbacks.isEmpty()) {
                    if (requestState.call != null) {
                        requestState.call.cancel();
                    }
                    requestIterator.remove();
                }
            }
        }
    }

    /**
     * Marks the callback cancelled before touching the map, so a delivery already queued on the
     * main thread is skipped. A null key or callback comes from an inert or already cancelled
     * handle.
     */
    private static void cancelImageCallback(String requestKey, OwnedImageCallback callback) {
        if (requestKey == null || callback == null) {
            return;
        }
        callback.cancel();
        synchronized (imageRequestsLock) {
            ImageRequestState requestState = imageRequests.get(requestKey);
            if (requestState == null || !requestState.callbacks.remove(callback)) {
                return;
            }
            // The download is stopped only when this was its last listener; otherwise the shared
            // fetch continues for the others.
            if (requestState.callbacks.isEmpty()) {
                imageRequests.remove(requestKey);
                if (requestState.call != null) {
                    requestState.call.cancel();
                }
            }
        }
    }

    /**
     * Static and synchronized, so concurrent first constructions build the clients and caches only
     * once.
     */
    private static synchronized void ensureSharedClients(Context context) {
        // sharedBitmapCache is assigned last in this method, so finding it set implies the clients
        // were built as well.
        if (sharedHttpClient != null && sharedImageHttpClient != null && sharedBitmapCache != null) {
            return;
        }
        // One builder serves both clients: build() takes a snapshot, so the redirect, cache and
        // interceptor settings applied afterwards affect only the image client.
        OkHttpClient.Builder shared = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true);
        // The API client follows no redirects; performJson refuses any 3xx it receives.
        sharedHttpClient = shared.followRedirects(false).followSslRedirects(false).build();
        sharedImageCache = new Cache(new File(context.getCacheDir(), "images-http"), IMAGE_CACHE_BYTES);
        sharedImageHttpClient = shared.followRedirects(true)
            .followSslRedirects(true)
            .cache(sharedImageCache)
            .addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = chain.proceed(chain.request());
                    if (!response.isSuccessful()) {
                        return response;
                    }
                    return response.newBuilder()
                        .header("Cache-Control", "public, max-age=604800")
                        .build();
                }
            })
            .build();
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to 128 MB when no ActivityManager is available.
        int memoryClassMb = activityManager == null ? 128 : activityManager.getMemoryClass();
        // One twelfth of the memory class, clamped to 8–16 MiB. 96 MB gives exactly 8 MiB, 128 MB
        // gives 11,184,810 bytes, and 256 MB gives 22,369,621, capped at 16 MiB.
        int targetBytes = memoryClassMb * 1024 * 1024 / 12;
        final int bitmapCacheBytes = Math.max(
            MIN_BITMAP_CACHE_BYTES,
            Math.min(MAX_BITMAP_CACHE_BYTES, targetBytes)
        );
        sharedBitmapCache = new LruCache<String, Bitmap>(bitmapCacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measures entries in bytes: a 1000x750 ARGB_8888 bitmap has 4000-byte rows and
                // counts 3,000,000; the same size in RGB_565 counts 1,500,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Fails with code 5 before any network traffic when the token is null or empty. The request is
     * a GET, so every method parameter travels in the URL query.
     */
    private Request authorisedRequest(HttpUrl url, String accessToken) throws ApiException {
        if (TextUtils.isEmpty(accessToken)) {
            throw new ApiException(5, "The OpenVK access token is missing");
        }
        return new Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + accessToken)
            .header("User-Agent", userAgent())
            .get()
            .build();
    }

    /**
     * Appends method, the method name and v=API_VERSION to the instance base, followed by any map
     * entries. The callers here pass null and add their parameters to the returned URL's builder
     * instead.
     */
    private HttpUrl methodEndpoint(String instance, String methodName, Map<String, String> parameters) throws ApiException {
        HttpUrl.Builder builder = endpoint(instance, "method").newBuilder()
            .addPathSegment(methodName)
            .addQueryParameter("v", API_VERSION);
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Accepts only http or https bases; a null from HttpUrl.parse means the address is malformed.
     */
    private HttpUrl endpoint(String instance, String segment) throws ApiException {
        HttpUrl base = HttpUrl.parse(instance);
        if (base == null || (!base.isHttps() && !"http".equals(base.scheme()))) {
            throw new ApiException("Instance address is invalid");
        }
        return base.newBuilder().addPathSegment(segment).build();
    }

    private boolean isImageUrlAllowed(HttpUrl imageUrl) {
        if (imageUrl == null) {
            return false;
        }
        if (imageUrl.isHttps()) {
            return true;
        }
        // A plain-HTTP image is allowed only when the active session's instance is itself plain
        // HTTP and the URL belongs to it; with no active session, every HTTP image is refused. The
        // session is read afresh on each call.
        AccountStore.Session session = new AccountStore(appContext).getActiveSession();
        return session != null
            && InstanceUrl.isInsecure(session.getInstance())
            && InstanceUrl.belongsTo(session.getInstance(), imageUrl.toString());
    }

    /**
     * Runs one request on the shared API client and parses the body as a JSON object. Error
     * payloads are left for the response helpers to raise.
     */
    private JSONObject performJson(Request request) throws ApiException {
        try (Response response = httpClient.newCall(request).execute()) {
            // With redirects disabled on this client, a 3xx reaches here and is refused.
            if (response.isRedirect()) {
                throw new ApiException(response.code(), "API redirects are not allowed");
            }
            HttpUrl requestedUrl = request.url();
            HttpUrl finalUrl = response.request().url();
            // Rejects a response whose request ended on another host, another port, or on HTTP
            // after an HTTPS request.
            if (!requestedUrl.host().equalsIgnoreCase(finalUrl.host())
                || requestedUrl.port() != finalUrl.port()
                || (requestedUrl.isHttps() && !finalUrl.isHttps())) {
                throw new ApiException(response.code(), "The API redirected to an unsafe address");
            }
            // Null and empty bodies are both rejected, as is any body that is not a JSON object,
            // whatever the status code.
            String body = response.body() == null ? "" : response.body().string();
            if (TextUtils.isEmpty(body)) {
                throw new ApiException(response.code(), "The server returned an empty response");
            }
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                throw new ApiException(response.code(), "The server returned invalid JSON");
            }
            // A non-2xx response with an error payload is returned so throwIfApiError reports the
            // server's message; without one, the failure carries the HTTP status code.
            if (!response.isSuccessful() && !hasApiError(json)) {
                throw new ApiException(response.code(), "HTTP " + response.code());
            }
            return json;
        } catch (IOException e) {
            // Connection failures, timeouts and cancellations arrive as IOException and become an
            // ApiException built from the message and cause.
            throw new ApiException("Network error: " + e.getMessage(), e);
        }
    }

    /**
     * Requires response to be a JSON object; an array or a number there is a format error.
     */
    private JSONObject responseObject(JSONObject root) throws ApiException {
        throwIfApiError(root);
        JSONObject response = root.optJSONObject("response");
        if (response == null) {
            throw new ApiException("The API response has an unexpected format");
        }
        return response;
    }

    /**
     * Requires response to be a JSON array; an object there is a format error.
     */
    private JSONArray responseArray(JSONObject root) throws ApiException {
        throwIfApiError(root);
        JSONArray response = root.optJSONArray("response");
        if (response == null) {
            throw new ApiException("The API response has an unexpected format");
        }
        return response;
    }

    /**
     * {"response":1} gives 1, {"response":{"comment_id":9}} gives 9, {"response":{"id":4}} gives
     * 4, and an object with neither key gives 0. A string or a missing response is a format error.
     */
    private long responseLong(JSONObject root) throws ApiException {
        throwIfApiError(root);
        Object value = root.opt("response");
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return object.optLong("comment_id", object.optLong("id", 0L));
        }
        throw new ApiException("The API response has an unexpected format");
    }

    /**
     * Accepts three error shapes: flat error_code/error_msg fields, a nested error object, or a
     * string error with optional error_description.
     */
    private void throwIfApiError(JSONObject response) throws ApiException {
        if (!hasApiError(response)) {
            return;
        }
        // {"error_code":15,"error_msg":"Denied"} throws code 15.
        // {"error":{"error_code":5,"error_msg":"m"}} throws code 5. {"error":"invalid_grant"} has
        // no object under error, so the message comes from error_description, falling back to the
        // error string, and the code is 0.
        int code = response.optInt("error_code", 0);
        String message = response.optString("error_msg", null);
        if (TextUtils.isEmpty(message)) {
            JSONObject error = response.optJSONObject("error");
            if (error != null) {
                code = error.optInt("error_code", code);
                message = error.optString("error_msg", error.optString("error_description", null));
            } else {
                message = response.optString("error_description", response.optString("error", "Unknown OpenVK error"));
            }
        }
        throw new ApiException(code, message);
    }

    private boolean hasApiError(JSONObject response) {
        // Any one of these keys marks the payload as an error.
        return response.has("error") || response.has("error_code") || response.has("error_msg");
    }

    private String userAgent() {
        // Sent on API, login and image requests alike, with the device's Android release appended.
        return "Mizzle/0.1.0-dev (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Runs the task on this client's executor and posts one onSuccess or onFailure to the main
     * thread, unless the gate closes first. Calls made after shutdown are dropped without any
     * callback.
     */
    private <T> void execute(final ApiCallback<T> callback, final RequestTask<T> task) {
        if (!callbackGate.isOpen()) {
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result is computed on the worker thread; only the delivery runs on
                        // the main thread.
                        final T result = task.run();
                        postIfOpen(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } catch (final ApiException e) {
                        postIfOpen(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    } catch (final RuntimeException e) {
                        // Unchecked exceptions are wrapped as ApiException, so the callback still
                        // hears about them through onFailure.
                        postIfOpen(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ApiException("Unexpected client error", e));
                            }
                        });
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is already shut down; the request is dropped.
        }
    }

    /**
     * Wraps a read-only task in a retry loop. attempt counts failures, so it is 1 when the first
     * try fails. ReadRetryPolicy decides whether to try again and how long to wait, and the sleep
     * blocks the worker thread.
     */
    private <T> void executeRead(final ApiCallback<T> callback, final RequestTask<T> task) {
        execute(callback, new RequestTask<T>() {
            @Override
            public T run() throws ApiException {
                int attempt = 0;
                while (true) {
                    try {
                        return task.run();
                    } catch (ApiException failure) {
                        attempt++;
                        if (!ReadRetryPolicy.shouldRetry(failure, attempt)) {
                            throw failure;
                        }
                        try {
                            Thread.sleep(ReadRetryPolicy.delayMillis(attempt));
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            throw new ApiException("Read request was interrupted", interrupted);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks the gate twice, before posting and again through runIfOpen on the main thread, so a
     * shutdown between the two still suppresses delivery.
     */
    private void postIfOpen(Runnable delivery) {
        if (!callbackGate.isOpen()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbackGate.runIfOpen(delivery);
            }
        });
    }

    /**
     * Work unit run on a worker thread; ApiException is the expected failure path and is passed to
     * the callback.
     */
    private interface RequestTask<T> {
        T run() throws ApiException;
    }

    /**
     * Holds the profile as serialised text plus its storage time, so each read yields an
     * independent JSONObject.
     */
    private static final class CachedProfile {
        final String json;
        final long storedAt;

        CachedProfile(String json, long storedAt) {
            this.json = json;
            this.storedAt = storedAt;
        }
    }

    /** Handle that removes one listener without cancelling a shared download. */
    public static final class ImageRequestHandle {
        /**
         * Both fields are null for none() and after cancel, which makes a later cancel a no-op.
         */
        private String requestKey;
        private OwnedImageCallback callback;

        private ImageRequestHandle(String requestKey, OwnedImageCallback callback) {
            this.requestKey = requestKey;
            this.callback = callback;
        }

        private static ImageRequestHandle none() {
            return new ImageRequestHandle(null, null);
        }

        /**
         * Clears the fields before removing, so a second call does nothing; the download itself
         * stops only if this was its last listener.
         */
        public void cancel() {
            OwnedImageCallback owned = callback;
            callback = null;
            cancelImageCallback(requestKey, owned);
            requestKey = null;
        }
    }

    /** Current cache occupancy. */
    public static final class CacheStats {
        /**
         * memoryBytes is the bitmap cache size as measured by its sizeOf, in bytes rather than
         * entries.
         */
        private final long memoryBytes;
        private final long diskBytes;
        private final int profileEntries;

        CacheStats(long memoryBytes, long diskBytes, int profileEntries) {
            this.memoryBytes = memoryBytes;
            this.diskBytes = diskBytes;
            this.profileEntries = profileEntries;
        }

        public long getMemoryBytes() {
            return memoryBytes;
        }

        public long getDiskBytes() {
            return diskBytes;
        }

        public int getProfileEntries() {
            return profileEntries;
        }
    }

    /**
     * call stays null until downloadBitmap registers it, so a cancellation before then only
     * removes the entry. Fields are read and written under imageRequestsLock.
     */
    private static final class ImageRequestState {
        Call call;
        final List<OwnedImageCallback> callbacks = new ArrayList<>();
    }

    /**
     * cancelled is volatile because cancel can run on a different thread from delivery.
     */
    private static final class OwnedImageCallback {
        final OpenVkApiClient owner;
        final ApiCallback<Bitmap> callback;
        volatile boolean cancelled;

        OwnedImageCallback(OpenVkApiClient owner, ApiCallback<Bitmap> callback) {
            this.owner = owner;
            this.callback = callback;
        }

        /**
         * Runs on the caller's thread: the main thread via finishImageRequest, or the loadBitmap
         * caller's thread for a memory hit. Cancellation is checked before and inside the owner's
         * gate.
         */
        void onSuccess(final Bitmap bitmap) {
            if (cancelled) {
                return;
            }
            owner.callbackGate.runIfOpen(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.onSuccess(bitmap);
                    }
                }
            });
        }

        /**
         * Same double check as onSuccess, so a listener cancelled after the failure was queued is
         * not told.
         */
        void onFailure(final ApiException exception) {
            if (cancelled) {
                return;
            }
            owner.callbackGate.runIfOpen(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.onFailure(exception);
                    }
                }
            });
        }

        void cancel() {
            cancelled = true;
        }
    }
}
