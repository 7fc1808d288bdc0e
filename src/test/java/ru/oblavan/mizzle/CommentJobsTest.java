package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblavan.mizzle.PhotoJobsTest.openAlbum;
import static ru.oblavan.mizzle.PhotoJobsTest.startViewer;
import static ru.oblavan.mizzle.PhotoJobsTest.text;
import static ru.oblavan.mizzle.PhotoJobsTest.withId;

import android.app.Activity;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.feed.PhotoCommentsActivity;
import ru.oblavan.mizzle.ui.feed.PostCommentsActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;

/** Post comments and photo comments. */
@Config(qualifiers = "w411dp-h891dp")
public class CommentJobsTest extends AppTestBase {
    private static final String NEWS_POST = "OpenVK news: the new release in pictures.";

    @Test
    public void postCommentsArePagedAndTakeRepliesAndLikes() throws Exception {
        MainActivity main = signIn("anna", "anna-pass");
        View card = feedPost(main, NEWS_POST);
        // The card's count before the comments screen opens. The reply sent later must raise it to
        // 36.
        assertEquals("35", text(card, R.id.post_comments));
        card.findViewById(R.id.post_comment_action).performClick();
        // Robolectric records the launch instead of starting it, so the comments screen is built
        // by hand from the recorded intent.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        PostCommentsActivity screen =
                Robolectric.buildActivity(PostCommentsActivity.class, opened.intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.comments_list);
        // Only 30 of the 35 comments arrive at first. The rest need a scroll.
        waitUntil("the first page of comments", () -> comments(list).size() == 30);
        // Row 0 of the list is the post itself, shown above the comments card.
        assertEquals(NEWS_POST, text(list.getChildAt(0), R.id.post_text));
        assertEquals("35 comments", text(list, R.id.comments_section_title));
        // Reads the oldest comment from the server. Its date is compared here, and its id is later
        // checked as the reply target.
        JSONObject seeded = commentsOnServer(screen, 0, 1).getJSONArray("items").optJSONObject(0);
        View first = comments(list).get(0);
        assertEquals("Boris Petrov", text(first, R.id.comment_author));
        assertEquals("Comment number 1 in a long thread", text(first, R.id.comment_text));
        // The label must end with the comment's time in the device's time format. What comes
        // before the time is not checked.
        String time = DateFormat.getTimeFormat(screen)
                .format(new Date(seeded.optLong("date") * 1000L));
        assertTrue(text(first, R.id.comment_date).endsWith(time));
        // A comment with no likes shows an empty count, not 0.
        assertEquals("", text(first, R.id.comment_like_count));

        // One very large scroll reaches the end of the list, which makes the screen fetch the next
        // page.
        list.scrollBy(0, 100_000);
        waitUntil("the second page", () -> comments(list).size() == 35);
        assertEquals("Comment number 35 in a long thread", text(comments(list).get(34), R.id.comment_text));

        // Like the first comment.
        comments(list).get(0).findViewById(R.id.comment_like_action).performClick();
        // The test waits for the button to be enabled again as well as for the count, so the
        // server check below runs after the row has settled.
        waitUntil("the comment like", () -> "1".equals(text(comments(list).get(0), R.id.comment_like_count))
                && comments(list).get(0).findViewById(R.id.comment_like_action).isEnabled());
        assertEquals(1, commentsOnServer(screen, 0, 1).getJSONArray("items").optJSONObject(0)
                .getJSONObject("likes").optInt("user_likes"));

        // An empty composer sends nothing.
        EditText composer = screen.findViewById(R.id.comment_composer);
        View send = screen.findViewById(R.id.comment_send);
        // Whitespace alone must leave Send disabled. The forced click must post nothing, which the
        // total of 36 confirms later.
        composer.setText("   ");
        assertFalse(send.isEnabled());
        send.performClick();
        composer.setText("");

        // Tapping a comment starts a reply to it.
        comments(list).get(0).performClick();
        // A tap on a comment seeds the composer with a mention in [id|name] form, followed by a
        // comma and a space.
        assertEquals("[id2|Boris Petrov], ", composer.getText().toString());
        composer.append("thanks!");
        assertTrue(send.isEnabled());
        send.performClick();
        waitUntil("the reply in the list", () -> comments(list).size() == 36);
        View reply = comments(list).get(35);
        assertEquals("Anna Orlova", text(reply, R.id.comment_author));
        // The mention is sent as markup but shown as the plain name followed by the rest of the
        // text.
        assertEquals("Boris Petrov, thanks!", text(reply, R.id.comment_text));
        assertEquals("", composer.getText().toString());
        // Offset 35 with ascending order returns only the newest comment. Its reply_to_comment
        // must equal the first comment's id.
        JSONObject stored = commentsOnServer(screen, 35, 10);
        assertEquals("only the reply was sent", 36, stored.optInt("count"));
        assertEquals(seeded.optLong("id"), stored.getJSONArray("items").optJSONObject(0).optLong("reply_to_comment"));

        // Back hands the new count to the feed.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        ShadowActivity closed = shadowOf(screen);
        // The result is delivered to the feed by hand with receiveResult, using the code and
        // intent the closed screen set.
        shadowOf(main).receiveResult(opened.intent, closed.getResultCode(), closed.getResultIntent());
        waitUntil("the feed's comment count", () -> "36".equals(text(feedPost(main, NEWS_POST), R.id.post_comments)));
    }

    @Test
    public void photoCommentsListWriteAndLikeAndReturnTheCountToTheViewer() throws Exception {
        PhotoViewerActivity viewer = startViewer(openAlbum(signIn("anna", "anna-pass"), "Summer 2024"), 0);
        TextView viewerCount = viewer.findViewById(R.id.photo_comments);
        // The viewer's comment count before the comments screen is opened. It must become 3 after
        // one comment is sent.
        assertEquals("2", viewerCount.getText().toString());
        viewer.findViewById(R.id.photo_comment_action).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(viewer).getNextStartedActivityForResult();
        PhotoCommentsActivity screen =
                Robolectric.buildActivity(PhotoCommentsActivity.class, opened.intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.comments_list);
        waitUntil("the photo's comments", () -> comments(list).size() == 2);
        // Row 0 is the photo, shown as a post card with its author and image grid.
        View photo = list.getChildAt(0);
        assertEquals("Anna Orlova", text(photo, R.id.post_author));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.post_photos).getVisibility());
        assertEquals("2 comments", text(list, R.id.comments_section_title));
        View first = comments(list).get(0);
        View second = comments(list).get(1);
        assertEquals("Boris Petrov", text(first, R.id.comment_author));
        assertEquals("Nice shot!", text(first, R.id.comment_text));
        assertEquals("Anna Orlova", text(second, R.id.comment_author));
        assertEquals("Boris Petrov, thank you!", text(second, R.id.comment_text));
        // The second comment arrives already liked once in the server's data.
        assertEquals("1", text(second, R.id.comment_like_count));

        // Like the first comment and the photo itself.
        first.findViewById(R.id.comment_like_action).performClick();
        waitUntil("the comment like", () -> "1".equals(text(comments(list).get(0), R.id.comment_like_count))
                && comments(list).get(0).findViewById(R.id.comment_like_action).isEnabled());
        JSONObject onServer = (JSONObject) api(screen, "photos.getComments",
                "owner_id=1&photo_id=1&need_likes=1");
        assertEquals(1, onServer.getJSONArray("items").getJSONObject(0).getJSONObject("likes").optInt("user_likes"));
        // The photo's like count before the tap. It goes from 2 to 3 once the request completes
        // and the button is enabled again.
        assertEquals("2", text(list.getChildAt(0), R.id.post_likes));
        list.getChildAt(0).findViewById(R.id.post_like_action).performClick();
        waitUntil("the photo like", () -> "3".equals(text(list.getChildAt(0), R.id.post_likes))
                && list.getChildAt(0).findViewById(R.id.post_like_action).isEnabled());
        JSONArray photos = (JSONArray) api(screen, "photos.getById", "photos=1_1");
        assertEquals(1, photos.getJSONObject(0).getJSONObject("likes").optInt("user_likes"));

        // Send a comment.
        EditText composer = screen.findViewById(R.id.comment_composer);
        composer.setText("Lovely colours");
        screen.findViewById(R.id.comment_send).performClick();
        waitUntil("the new comment", () -> comments(list).size() == 3);
        assertEquals("Lovely colours", text(comments(list).get(2), R.id.comment_text));
        // The section title follows the new count as well as the list.
        assertEquals("3 comments", text(list, R.id.comments_section_title));
        onServer = (JSONObject) api(screen, "photos.getComments", "owner_id=1&photo_id=1");
        assertEquals(3, onServer.optInt("count"));

        // Back hands the new count to the viewer.
        screen.getOnBackPressedDispatcher().onBackPressed();
        ShadowActivity closed = shadowOf(screen);
        // The count is asserted right after the result is delivered, without running the looper,
        // so the viewer must update it directly from the result.
        shadowOf(viewer).receiveResult(opened.intent, closed.getResultCode(), closed.getResultIntent());
        assertEquals("3", viewerCount.getText().toString());
    }

    // ---- helpers ----

    /** The feed card whose text is this, scrolling the feed down until it is laid out. */
    static View feedPost(Activity activity, String postText) {
        RecyclerView feed = activity.findViewById(R.id.feed_list);
        // The feed is scrolled by 300 px at most 40 times, 12000 px in all. The looper is idled
        // after each step so newly bound rows are searched in the next round.
        for (int attempt = 0; attempt < 40; attempt++) {
            for (int i = 0; i < feed.getChildCount(); i++) {
                View row = feed.getChildAt(i);
                View body = row.findViewById(R.id.post_text);
                // Rows without a post_text view are skipped.
                if (body != null && postText.equals(text(row, R.id.post_text))) return row;
            }
            feed.scrollBy(0, 300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no post \"" + postText + "\" in the feed");
    }

    /** The comment rows inside the comments card, in order. */
    static List<View> comments(RecyclerView list) {
        // Each row is taken as the parent of a comment_content view, in the order that withId
        // returns them.
        return withId(list, R.id.comment_content).stream().map(v -> (View) v.getParent())
                .collect(Collectors.toList());
    }

    /**
     * Asks the server for the news post's comments, oldest first and with likes, from the given
     * offset and count.
     */
    private static JSONObject commentsOnServer(Activity activity, int offset, int count) {
        return (JSONObject) api(activity, "wall.getComments",
                "owner_id=-2&post_id=1&sort=asc&need_likes=1&offset=" + offset + "&count=" + count);
    }
}
