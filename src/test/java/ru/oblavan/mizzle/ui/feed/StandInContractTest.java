/*
 * Calls the real OpenVkApiClient against the test server: it signs in as anna, stores the session
 * in AccountStore, then loads one newsfeed page through FeedRepository. Each callback stores its
 * success value or ApiException in an AtomicReference that waitUntil polls. The test then checks
 * that the page has items, a next cursor, author names and at least one repost.
 */
package ru.oblavan.mizzle.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import ru.oblavan.mizzle.AppTestBase;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.ApiPage;
import ru.oblavan.mizzle.data.api.LoginResult;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.repository.RepositoryCallback;
import ru.oblavan.mizzle.data.session.AccountStore;

/** The real client signs in to the stand-in and reads the newsfeed through FeedRepository. */
public class StandInContractTest extends AppTestBase {
    @Test
    public void clientSignsInAndLoadsTheNewsfeed() {
        Context context = RuntimeEnvironment.getApplication();
        OpenVkApiClient client = new OpenVkApiClient(context);
        // Holds either the LoginResult or the ApiException, so waitUntil ends on whichever
        // arrives.
        AtomicReference<Object> login = new AtomicReference<>();
        client.login(server.baseUrl(), "anna", "anna-pass", null, true, new ApiCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult value) {
                login.set(value);
            }

            @Override
            public void onFailure(ApiException error) {
                login.set(error);
            }
        });
        waitUntil("the token", () -> login.get() != null);
        LoginResult result = (LoginResult) login.get();
        assertEquals(1L, result.getUserId());

        AccountStore store = new AccountStore(context);
        // The session must be saved first, since the repository is built from getActiveSession().
        store.saveSession(result.getUserId(), server.baseUrl(), result.getAccessToken());
        AtomicReference<Object> feed = new AtomicReference<>();
        new FeedRepository(context, client, store.getActiveSession()).loadFeed(false, "",
            new RepositoryCallback<ApiPage<FeedPost>>() {
                @Override
                public void onCached(ApiPage<FeedPost> value) {
                }

                @Override
                public void onSuccess(ApiPage<FeedPost> value) {
                    feed.set(value);
                }

                @Override
                public void onFailure(ApiException error) {
                    feed.set(error);
                }
            });
        waitUntil("the newsfeed", () -> feed.get() != null);
        @SuppressWarnings("unchecked")
        ApiPage<FeedPost> page = (ApiPage<FeedPost>) feed.get();
        assertFalse(page.getItems().isEmpty());
        // A non-empty cursor means the server reported further pages after this one.
        assertFalse(page.getNextCursor().isEmpty());
        boolean repost = false;
        for (FeedPost post : page.getItems()) {
            // Every author, in items and in copy_history, comes with the extended profiles.
            assertNotNull(post.getAuthorName());
            assertFalse(post.getAuthorName().isEmpty());
            // The repost's own author name is checked as well, since its author comes from the
            // same extended profiles.
            if (post.getRepost() != null) {
                repost = true;
                assertFalse(post.getRepost().getAuthorName().isEmpty());
            }
        }
        // At least one post in the first page must be a repost, so the copy_history path is
        // exercised.
        assertTrue(repost);
    }
}
