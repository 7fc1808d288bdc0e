package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.function.Predicate;

import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;
import ru.oblavan.mizzle.ui.feed.PostCommentsActivity;

/** The feed, post likes, polls, copying a link and emoji. */
@Config(qualifiers = "w411dp-h891dp")
public class FeedJobsTest extends AppTestBase {

    @Test
    public void feedShowsCardsPagesRefreshesSwitchesToGlobalAndKeepsItsCache() throws Exception {
        MainActivity activity = signIn("anna", "anna-pass");
        RecyclerView list = activity.findViewById(R.id.feed_list);
        // The server's home feed, fetched directly with count=100, is the reference for post dates
        // and for the number of items the list must reach when fully paged.
        JSONArray home = apiObject(activity, "newsfeed.get", "count=100&extended=1").getJSONArray("items");

        View coffee = postRow(list, "Coffee with Anna tomorrow?");
        assertEquals("Clara Smirnova", text(coffee, R.id.post_author));
        // The round drawable appears only once the avatar image has arrived, so the test waits for
        // it rather than checking at once.
        waitUntil("the round avatar", () -> ((ImageView) coffee.findViewById(R.id.post_avatar_image))
            .getDrawable() instanceof CircleBitmapDrawable);
        // post(home, 3, 1) is the item with owner_id 3 and id 1, the post shown in the coffee row.
        // Its date is in Unix seconds and is multiplied by 1000 for Date.
        long date = post(home, 3, 1).getLong("date");
        assertTrue(text(coffee, R.id.post_date).endsWith(
            android.text.format.DateFormat.getTimeFormat(activity).format(new Date(date * 1000L))));
        // linkTexts joins the clickable spans, so a single link text here means exactly one link
        // in the row.
        assertEquals("Anna", linkTexts(coffee));
        assertEquals("https://example.org/openvk/changelog", linkTexts(postRow(list, "A new OpenVK release")));

        View news = postRow(list, "OpenVK news: the new release in pictures.");
        assertEquals("OpenVK News", text(news, R.id.post_author));
        // getCreatedFromResId tells which drawable resource the source icon was inflated from.
        assertEquals(R.drawable.ic_post_source_iphone, shadowOf(((ImageView) news.findViewById(R.id.post_source_icon))
            .getDrawable()).getCreatedFromResId());
        ViewGroup grid = news.findViewById(R.id.post_photos);
        assertEquals(4, grid.getChildCount());
        // A first pass with no width yet, as some parents make, gives the grid no height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 0, 0);
        assertEquals(0, grid.getMeasuredHeight());
        // Asks for a fresh layout after the forced zero-size pass above.
        grid.requestLayout();
        assertEquals("5", text(news, R.id.post_likes));
        assertEquals("35", text(news, R.id.post_comments));
        assertEquals("1", text(news, R.id.post_reposts));

        View repost = postRow(list, "Look at this!");
        assertEquals(View.VISIBLE, repost.findViewById(R.id.post_repost).getVisibility());
        assertEquals("OpenVK News", text(repost, R.id.repost_author));
        assertEquals("OpenVK news: the new release in pictures.", text(repost, R.id.repost_text));
        assertEquals(4, ((ViewGroup) repost.findViewById(R.id.repost_photos)).getChildCount());

        View seaside = postRow(list, "A day at the seaside.");
        assertEquals(3, ((ViewGroup) seaside.findViewById(R.id.post_photos)).getChildCount());
        assertEquals("Palace Square", text(seaside, R.id.post_place));
        assertEquals("Source: Boris Petrov Photo", text(postRow(list, "Bridge at dawn."), R.id.post_source));
        // find returns null when no view in the poll has that text, and assertNotNull turns that
        // into a failure.
        assertNotNull(find(postRow(list, "Which theme should").findViewById(R.id.post_poll),
            v -> v instanceof TextView && "Default theme?".equals(((TextView) v).getText().toString())));

        // Scrolling to the end follows next_from until the stand-in has no more posts.
        waitUntil("every page of the feed", () -> {
            // Each check scrolls further, so each round of the wait can trigger the next page
            // load.
            list.scrollBy(0, 4000);
            return list.getAdapter().getItemCount() == home.length();
        });
        // One more scroll and a second of idle time past the end must not add items, so paging
        // stops once the feed is exhausted.
        list.scrollBy(0, 4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home.length(), list.getAdapter().getItemCount());
        // The last item on the server must be reachable in the list. Its first 20 characters are
        // enough to find it.
        postRow(list, home.getJSONObject(home.length() - 1).getString("text").substring(0, 20));

        // Pull to refresh shows what changed on the stand-in.
        apiObject(activity, "likes.add", "type=post&owner_id=3&item_id=1");
        // The list returns to its top and is laid out again, since a pull gesture only refreshes a
        // list that cannot scroll further up.
        list.scrollToPosition(0);
        relayout(list);
        pullDown(activity.findViewById(R.id.feed_refresh));
        // The like was added directly on the server, so a count of 1 here can only come from the
        // reload.
        waitUntil("the refreshed feed", () -> "1".equals(text(postRow(list, "Coffee with"), R.id.post_likes)));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.feed_refresh)).isRefreshing());

        // The global feed (newsfeed.getGlobal) also holds posts from outside the home feed.
        assertEquals("Leonid Popov",
            text(postRow(globalFeed(activity), "Only global feed readers see this."), R.id.post_author));

        // With the stand-in down, a relaunch still shows the cached first page of the home feed.
        server.stop();
        // A new activity started with the server stopped reads its first page from what the
        // earlier session left behind.
        MainActivity offline = launch().get();
        RecyclerView cached = offline.findViewById(R.id.feed_list);
        waitUntil("the cached feed", () -> cached.getChildCount() > 0);
        assertEquals("1", text(postRow(cached, "Coffee with"), R.id.post_likes));
        // The error text is formatted with an empty detail, so only its fixed start is matched
        // against the message the failure produces.
        String failure = offline.getString(R.string.feed_load_error_detail, "");
        waitUntil("the load error", () -> find(offline.getWindow().getDecorView(), v -> v instanceof TextView
            && ((TextView) v).getText().toString().startsWith(failure)) != null);
        // With cached posts on screen, the failure is reported as a message rather than as the
        // full error state.
        assertEquals(View.GONE, offline.findViewById(R.id.feed_error_state).getVisibility());
    }

    @Test
    public void feedWithoutPostsShowsFeedEmptyAndWithoutTheStandInTheErrorState() {
        MainActivity activity = launch().get();
        // This account's feed holds no posts, so the empty view must show instead of the error
        // state.
        submitLogin(activity, "empty", "empty-pass", "");
        waitUntil("the empty feed", () -> {
            View empty = activity.findViewById(R.id.feed_empty);
            return empty != null && empty.getVisibility() == View.VISIBLE;
        });
        assertEquals(activity.getString(R.string.feed_empty), text(activity.getWindow().getDecorView(), R.id.feed_empty));
        assertEquals(View.GONE, activity.findViewById(R.id.feed_error_state).getVisibility());

        // Nothing to show and the stand-in down: the error state, whose retry loads again.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        MainActivity offline = launch().get();
        View errorState = offline.findViewById(R.id.feed_error_state);
        waitUntil("the error state", () -> errorState.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.feed_empty).getVisibility());
        assertTrue(text(errorState, R.id.md1_error_message).contains(String.valueOf(port)));
        errorState.findViewById(R.id.md1_error_retry).performClick();
        // Retry hides the error state at once, and the new load then fails and shows it again.
        assertEquals(View.GONE, errorState.getVisibility());
        waitUntil("the error state again", () -> errorState.getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeAndUnlikeFollowTheStandInAndRollBackOnFailure() throws Exception {
        MainActivity activity = signIn("anna", "anna-pass");
        RecyclerView list = activity.findViewById(R.id.feed_list);
        String post = "Coffee with Anna";
        // The post starts unliked: count 0, the secondary text colour and the plain icon.
        assertLike(postRow(list, post), 0, false);

        postRow(list, post).findViewById(R.id.post_like_action).performClick();
        waitUntil("the like", () -> likeSettled(postRow(list, post), "1"));
        assertLike(postRow(list, post), 1, true);
        // The first item of owner 3's wall must carry the same like count and user_likes as the
        // row shows.
        JSONObject likes = apiObject(activity, "wall.get", "owner_id=3").getJSONArray("items").getJSONObject(0)
            .getJSONObject("likes");
        assertEquals(1, likes.getInt("count"));
        assertEquals(1, likes.getInt("user_likes"));

        postRow(list, post).findViewById(R.id.post_like_action).performClick();
        waitUntil("the unlike", () -> likeSettled(postRow(list, post), "0"));
        assertLike(postRow(list, post), 0, false);
        assertEquals(0, apiObject(activity, "wall.get", "owner_id=3").getJSONArray("items").getJSONObject(0)
            .getJSONObject("likes").getInt("count"));

        // With the server stopped, the next tap must fail. After the error text appears, the row
        // is back at 0 and unliked.
        server.stop();
        postRow(list, post).findViewById(R.id.post_like_action).performClick();
        String error = activity.getString(R.string.like_update_error);
        waitUntil("the like error", () -> find(activity.getWindow().getDecorView(),
            v -> v instanceof TextView && error.equals(((TextView) v).getText().toString())) != null);
        assertLike(postRow(list, post), 0, false);
    }

    @Test
    public void pollsVoteOnTapOrOnVoteAndShowResults() throws Exception {
        MainActivity activity = signIn("anna", "anna-pass");
        RecyclerView list = activity.findViewById(R.id.feed_list);

        // Single choice: the tap itself votes.
        click(find(pollOf(list, "Which theme should"), withText("Follow the system")));
        // Results are recognised by the percent figures in the poll's shown texts.
        waitUntil("the single-choice results", () -> pollTexts(pollOf(list, "Which theme should")).contains("%"));
        // Percentages are rounded shares of the 6 votes: 2 of 6 is 33 %, 3 of 6 is 50 % and 1 of 6
        // is 17 %.
        assertEquals("Default theme? | Light | 33 % | Dark | 50 % | Follow the system | 17 % | Public poll • 6 votes",
            pollTexts(pollOf(list, "Which theme should")));
        // answer_ids on the server holds the answer this user voted for.
        assertEquals("[3]", apiObject(activity, "polls.getById", "poll_id=1").getJSONArray("answer_ids").toString());

        // Multiple choice, in a repost on the global feed: the ticks are sent with the Vote button.
        RecyclerView global = globalFeed(activity);
        String repost = "Help Elena pick";
        click(find(repostPollOf(global, repost), withText("We")));
        click(find(repostPollOf(global, repost), withText("The Twelve Chairs")));
        // Ticking answers sends nothing by itself: the server still has no answers for this poll
        // until Vote is tapped.
        assertEquals("[]", apiObject(activity, "polls.getById", "poll_id=2").getJSONArray("answer_ids").toString());
        click(find(repostPollOf(global, repost), withText(activity.getString(R.string.poll_vote))));
        waitUntil("the multiple-choice results", () -> pollTexts(repostPollOf(global, repost)).contains("%"));
        // Each voter can pick several answers here, so the shares add up to 200 %, and 2 of 3
        // votes shows as 67 %.
        assertEquals("Next book? | Solaris | 67 % | Roadside Picnic | 33 % | We | 67 % | The Twelve Chairs | 33 %"
            + " | Public poll • 3 votes", pollTexts(repostPollOf(global, repost)));
        assertEquals("[6,7]", apiObject(activity, "polls.getById", "poll_id=2").getJSONArray("answer_ids").toString());
    }

    @Test
    public void copyLinkPutsThePostAddressOnTheClipboard() {
        MainActivity activity = signIn("anna", "anna-pass");
        RecyclerView list = activity.findViewById(R.id.feed_list);
        postRow(list, "Coffee with Anna").findViewById(R.id.post_more_action).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.post_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the instance address followed by /wall plus the owner and post id,
        // here owner 3 and post 1.
        assertEquals(server.baseUrl() + "/wall3_1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.post_link_copied), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
    }

    @Test
    public void emojiPickerInsertsAtTheCursorAndTextsDrawSprites() {
        MainActivity activity = signIn("anna", "anna-pass");
        RecyclerView list = activity.findViewById(R.id.feed_list);
        View birthday = postRow(list, "Happy birthday, Anna!");
        // spriteTexts lists the parts covered by replacement spans, so this shows the emoji in the
        // post is drawn as a sprite.
        assertEquals("🎉", spriteTexts(((TextView) birthday.findViewById(R.id.post_text)).getText()));

        birthday.findViewById(R.id.post_comment_action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostCommentsActivity.class.getName(), intent.getComponent().getClassName());
        PostCommentsActivity comments = Robolectric.buildActivity(PostCommentsActivity.class, intent).setup().get();
        EditText composer = comments.findViewById(R.id.comment_composer);
        composer.setText("ab");
        // Puts the cursor between a and b, so the picked emoji must land there.
        composer.setSelection(1);
        comments.findViewById(R.id.comment_emoji).performClick();
        // A short idle lets the picker popup appear before latestPopup reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView();
        // The picker grid offers exactly 9 emoji.
        assertEquals(9, grid.getAdapter().getCount());
        // An entry that is one char (❤, ✅) is the whole text of its cell and must still get a line.
        for (int i = 0; i < 9; i++) {
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue("cell " + i, cell.getLayout().getHeight() > 0);
        }
        assertEquals("👍", spriteTexts(((TextView) grid.getAdapter().getView(4, null, grid)).getText()));
        // Picking cell 4 inserts its emoji at the cursor, and the composer then draws it as a
        // sprite too.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        assertEquals("a👍b", composer.getText().toString());
        assertEquals("👍", spriteTexts(composer.getText()));
    }

    @Test
    public void emojiMatchingSpansOnlyTheEntries() {
        Context context = RuntimeEnvironment.getApplication();
        String plain = "No emoji here 🙂";
        // assertSame checks that text with no known emoji comes back as the very same object, not
        // a spanned copy.
        assertSame(plain, OpenVkEmoji.apply(context, plain));
        // 🙂 gets no span, while the three other emoji in the text each get one, in text order.
        assertEquals("😀|❤|🔥", spriteTexts(OpenVkEmoji.apply(context, "Hi 😀, ❤ and 🔥🙂")));
    }

    // ---- helpers ----

    private static JSONObject apiObject(Context context, String method, String query) {
        return (JSONObject) api(context, method, query);
    }

    /**
     * Linear search by owner_id and id that fails the test instead of returning null.
     */
    private static JSONObject post(JSONArray items, long ownerId, long id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getLong("owner_id") == ownerId && item.getLong("id") == id) {
                return item;
            }
        }
        throw new AssertionError("no post " + ownerId + "_" + id);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Reruns measure and layout at the view's current size and position, so rows bound after a
     * programmatic scroll are laid out without waiting for a frame.
     */
    static void relayout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Scrolls the list row by row until the post whose text contains the given part is laid out. */
    static View findRow(RecyclerView list, String part) {
        // Each position is scrolled to the top of the viewport before its holder is requested. The
        // first row in adapter order whose text contains the part wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, 0);
            relayout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The holder is null when the position is not laid out, and rows without post_text are
            // skipped.
            TextView text = holder == null ? null : holder.itemView.findViewById(R.id.post_text);
            if (text != null && text.getText().toString().contains(part)) {
                return holder.itemView;
            }
        }
        // null when no row matches; postRow turns that into a test failure.
        return null;
    }

    static View postRow(RecyclerView list, String part) {
        View row = findRow(list, part);
        assertNotNull("no post row with " + part, row);
        return row;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The linked parts of a row's text, joined with "|". */
    private static String linkTexts(View row) {
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.post_text)).getText();
        StringBuilder out = new StringBuilder();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // These spans are not sorted by start, so the pieces come in the order getSpans gives.
            // A separator is added only after the first piece.
            out.append(out.length() == 0 ? "" : "|").append(text, text.getSpanStart(span), text.getSpanEnd(span));
        }
        return out.toString();
    }

    /** The parts of a text drawn as emoji sprites, joined with "|". */
    private static String spriteTexts(CharSequence value) {
        assertTrue("not spanned: " + value, value instanceof Spanned);
        Spanned text = (Spanned) value;
        ReplacementSpan[] spans = text.getSpans(0, text.length(), ReplacementSpan.class);
        // Sorted by span start so the joined parts follow the text, for example three emoji listed
        // left to right.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        StringBuilder out = new StringBuilder();
        for (ReplacementSpan span : spans) {
            out.append(out.length() == 0 ? "" : "|").append(text, text.getSpanStart(span), text.getSpanEnd(span));
        }
        return out.toString();
    }

    private static boolean likeSettled(View row, String count) {
        // Both the enabled button and the expected count must hold before a like counts as
        // finished.
        return row.findViewById(R.id.post_like_action).isEnabled() && count.equals(text(row, R.id.post_likes));
    }

    private static void assertLike(View row, int count, boolean liked) {
        Context context = row.getContext();
        TextView likes = row.findViewById(R.id.post_likes);
        assertEquals(String.valueOf(count), likes.getText().toString());
        // A liked post uses the like colour and the active icon, and an unliked one uses the
        // secondary colour and the plain icon.
        assertEquals(ContextCompat.getColor(context, liked ? R.color.mizzle_like : R.color.mizzle_text_secondary),
            likes.getCurrentTextColor());
        assertEquals(liked ? R.drawable.ic_post_like_active : R.drawable.ic_post_like,
            shadowOf(((ImageView) row.findViewById(R.id.post_like_icon)).getDrawable()).getCreatedFromResId());
    }

    private static View pollOf(RecyclerView list, String post) {
        return postRow(list, post).findViewById(R.id.post_poll);
    }

    private static View repostPollOf(RecyclerView list, String post) {
        return postRow(list, post).findViewById(R.id.repost_poll);
    }

    /** The texts shown in a poll, joined with " | ". */
    private static String pollTexts(View poll) {
        StringBuilder out = new StringBuilder();
        // find is used only to walk the tree. The predicate always returns false, so every view is
        // visited and each shown TextView is appended in tree order.
        find(poll, v -> {
            if (v instanceof TextView && v.isShown()) {
                out.append(out.length() == 0 ? "" : " | ").append(((TextView) v).getText());
            }
            return false;
        });
        return out.toString();
    }

    private static Predicate<View> withText(String text) {
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** Depth-first search of a view tree. */
    private static View find(View root, Predicate<View> test) {
        return all(root).stream().filter(test).findFirst().orElse(null);
    }

    /** Clicks the nearest clickable view holding the given view, as a tap on it would. */
    private static void click(View view) {
        assertNotNull(view);
        View target = view;
        // Walks up from the matched view to the nearest clickable ancestor, such as the container
        // of a poll answer's label.
        while (!target.isClickable()) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Idles so the work posted by the click runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the global feed in the toolbar's feed selector and waits for its posts. */
    private static RecyclerView globalFeed(MainActivity activity) {
        // Tapping the toolbar title opens the feed selector as a popup, which latestPopup then
        // reads.
        activity.findViewById(R.id.feed_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickMenuItem(latestPopup(), activity.getString(R.string.feed_global));
        RecyclerView list = activity.findViewById(R.id.feed_list);
        waitUntil("the global feed", () -> list.getChildCount() > 0);
        return list;
    }

    private static void clickMenuItem(PopupWindow popup, String title) {
        AdapterView<?> menu = (AdapterView<?>) find(popup.getContentView(), v -> v instanceof AdapterView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu items are compared with the title through their string form.
            if (title.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                // Passing a null view is enough for performItemClick to call the listener with the
                // position and id.
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Drags down from the top of the list, as a pull-to-refresh gesture does. The spinner's
     * settle animation ends on a drawn frame, which Robolectric never draws, so its end is
     * delivered as the frame would.
     */
    static void pullDown(ViewGroup refresh) throws Exception {
        // The gesture goes down at y 40, moves in 40 px steps to 1200 with each event y ms after
        // the start, and lifts at 1300 ms, a drag of 1160 px.
        long start = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 40, 0));
        for (int y = 80; y <= 1200; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(start, start + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // onAnimationEnd is protected in View, so it is reached by reflection and called on each
        // ImageView child of the refresh layout.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(refresh.getChildAt(i));
            }
        }
    }
}
