/*
 * Loads comment pages for a post or a photo through the API client, using the held session's
 * instance and access token. Each raw JSON reply is turned into a typed page by one shared parser
 * and handed to the caller's callback, while failures pass through unchanged.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;

import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;

final class CommentRepository {
    private final OpenVkApiClient apiClient;
    private final AccountStore.Session session;
    private final PostCommentParser parser;

    CommentRepository(Context context, OpenVkApiClient apiClient, AccountStore.Session session) {
        this.apiClient = apiClient;
        this.session = session;
        // The parser is built once for the session's instance and is reused for every page this
        // repository loads.
        parser = new PostCommentParser(context, session.getInstance());
    }

    void loadPost(long ownerId, long postId, int offset, int count, boolean flatten,
                  ApiCallback<ApiPage<PostComment>> callback) {
        apiClient.loadPostComments(session.getInstance(), session.getAccessToken(), ownerId, postId,
                offset, count, typed(offset, flatten, callback));
    }

    void loadPhoto(long ownerId, long photoId, int offset, int count, boolean flatten,
                   ApiCallback<ApiPage<PostComment>> callback) {
        apiClient.loadPhotoComments(session.getInstance(), session.getAccessToken(), ownerId, photoId,
                offset, count, typed(offset, flatten, callback));
    }

    /**
     * Wraps the caller's callback so both load methods share the parsing step. The offset and
     * flatten values are captured per request, so each reply is parsed with the values it was
     * asked for.
     */
    private ApiCallback<JSONObject> typed(int offset, boolean flatten,
                                          ApiCallback<ApiPage<PostComment>> callback) {
        return new ApiCallback<>() {
            @Override
            public void onSuccess(JSONObject value) {
                callback.onSuccess(parser.parse(value, offset, flatten));
            }

            @Override
            public void onFailure(ApiException error) {
                callback.onFailure(error);
            }
        };
    }
}
