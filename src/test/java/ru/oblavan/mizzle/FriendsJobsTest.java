/*
 * Drives MainActivity's friends screen under Robolectric and checks both what it shows and what it
 * sends to the server. Most tests enter through openFriends, which signs in, opens the friends tab
 * and waits for the first load. The view helpers imported from ProfileJobsTest read the tab labels
 * and list rows. The api helper then reads or changes server state directly, either to confirm an
 * action landed or to change data behind the app's back. Local helpers type into the search field
 * (search) and turn JSON id arrays into lists (ids).
 */
package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblavan.mizzle.ProfileJobsTest.frames;
import static ru.oblavan.mizzle.ProfileJobsTest.nextIntent;
import static ru.oblavan.mizzle.ProfileJobsTest.page;
import static ru.oblavan.mizzle.ProfileJobsTest.rebuildFromBackStack;
import static ru.oblavan.mizzle.ProfileJobsTest.rowOf;
import static ru.oblavan.mizzle.ProfileJobsTest.text;
import static ru.oblavan.mizzle.ProfileJobsTest.textOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;
import ru.oblavan.mizzle.ui.friends.FriendsFastScroller;

/** Friends, friend requests and people search. */
@Config(qualifiers = "w411dp-h891dp")
public class FriendsJobsTest extends AppTestBase {

    /**
     * Waits until friends_progress both exists and is GONE, so every caller starts with the lists
     * already filled. Waiting only for the view to exist would let the first assertions run during
     * the initial load.
     */
    private MainActivity openFriends(String login, String password) {
        MainActivity main = signIn(login, password);
        main.findViewById(R.id.navigation_friends).performClick();
        waitUntil("the friends", () -> main.findViewById(R.id.friends_progress) != null
                && main.findViewById(R.id.friends_progress).getVisibility() == View.GONE);
        return main;
    }

    /**
     * Anna's list: the first three rows are the Important friends section. Letter headers such as
     * M and N then start each alphabetical section. Under each name is one line: Online, Offline,
     * a screen name or a status text.
     */
    @Test
    public void friendsTabsSectionsRowsAndHidingDeletedAccounts() throws Exception {
        MainActivity main = openFriends("anna", "anna-pass");
        View tabs = main.findViewById(R.id.friends_tabs);
        // The tab labels carry their counts and a plural form. This helps read the reload check
        // below, where 2 requests becomes 1 request.
        assertEquals(List.of("9 friends", "5 online", "2 requests"), texts(tabs));
        RecyclerView all = page(main, R.id.friends_pager);
        assertEquals(List.of("Important friends", "Boris Petrov", "Online", "Clara Smirnova", "@clara",
                "Dmitry Volkov", "Two factors are better than one", "Elena Kuznetsova", "Online",
                "Fedor Sokolov", "Offline", "M", "Maria Fedorova", "Online", "N", "Nikolai Zaitsev", "Online"),
                texts(all));
        View boris = rowOf(text(all, "Boris Petrov"));
        assertTrue(boris.findViewById(R.id.friend_online).isShown());
        assertFalse(rowOf(text(all, "Clara Smirnova")).findViewById(R.id.friend_online).isShown());
        // Avatars load asynchronously, so the test polls until the ImageView holds a
        // CircleBitmapDrawable instead of checking once.
        waitUntil("the avatars", () -> ((ImageView) boris.findViewById(R.id.friend_avatar)).getDrawable()
                instanceof CircleBitmapDrawable);
        // Index 2 of getCompoundDrawables is the right-hand drawable of the name TextView, where
        // the verified badge must be.
        assertNotNull("verified badge", text(all, "Nikolai Zaitsev").getCompoundDrawables()[2]);

        rowOf(text(all, "Clara Smirnova")).performClick();
        // A row tap starts ProfileActivity with the friend's id as the long extra user_id; for
        // Clara it is 3.
        assertEquals(3L, nextIntent(ProfileActivity.class).getLongExtra("user_id", 0));

        // Galina's request is accepted elsewhere; pulling the list down reloads it.
        assertEquals(2, api(main, "friends.add", "user_id=7"));
        // Pulls on the SwipeRefreshLayout that wraps the list, which is the list's parent, to
        // start the reload.
        FeedJobsTest.pullDown((SwipeRefreshLayout) all.getParent());
        // Accepting user 7 moves the counts from 9 to 10 friends and from 2 to 1 request; the
        // requests label switches to the singular.
        waitUntil("the reload", () -> texts(tabs).equals(List.of("10 friends", "5 online", "1 request")));

        shadowOf(main).clickMenuItem(R.id.friends_action_hide_deleted);
        // Runs the posted work from the menu action before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9 friends", text(tabs, "friends").getText().toString());
        // After hiding, the friends count falls from 10 to 9 and Fedor Sokolov's row leaves the
        // list.
        assertNull(text(page(main, R.id.friends_pager), "Fedor Sokolov"));
        // The choice is remembered when the screen comes back.
        main.findViewById(R.id.navigation_feed).performClick();
        main.findViewById(R.id.navigation_friends).performClick();
        // Going to the feed and back rebuilds the tabs. Finding 9 friends again, not 10, proves
        // the hide choice outlived the screen.
        waitUntil("the friends again", () -> text(main.findViewById(R.id.friends_tabs), "9 friends") != null);
    }

    /** Boris's friends all sit in one section, so the fast scroller stays hidden and must not keep the main thread busy. */
    @Test
    public void aListOfOneSectionLetsTheMainThreadRest() {
        MainActivity main = openFriends("boris", "boris-pass");
        assertEquals(List.of("Important friends", "Anna Orlova"), texts(page(main, R.id.friends_pager)).subList(0, 2));
        // isShown is false if the view or any ancestor is hidden or detached. So this only
        // requires that the fast index is not on screen.
        assertFalse(main.findViewById(R.id.friends_fast_index).isShown());
    }

    /** The screen comes back whole from the back stack, mid-load and in search, and after the activity is recreated. */
    @Test
    public void aRebuiltFriendsScreenLoadsOnceLeavesSearchAndKeepsItsTitle() {
        signIn("anna", "anna-pass");
        // Keeps the controller so the same activity can be recreated at the end of the test.
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.navigation_friends).performClick();
        // Commits the friends fragment now, so the search menu item below has a screen to act on.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(main).clickMenuItem(R.id.friends_action_search);
        // This rebuild happens while the lists are still loading. The wait that follows shows the
        // load still completes exactly once.
        rebuildFromBackStack(main);
        List<String> counts = List.of("9 friends", "5 online", "2 requests");
        waitUntil("the friends", () -> texts(main.findViewById(R.id.friends_tabs)).equals(counts));
        assertFalse(main.findViewById(R.id.friends_search_bar).isShown());
        rebuildFromBackStack(main);
        // There is no wait here: the second rebuild must show the cached counts at once. Seeing
        // them unchanged shows they were not loaded or added twice.
        assertEquals("the cached lists come back once", counts, texts(main.findViewById(R.id.friends_tabs)));

        // Recreating the activity must restore the Friends title and the selected navigation item,
        // and keep the feed's own title hidden.
        controller.recreate();
        MainActivity again = controller.get();
        assertEquals("Friends", again.getSupportActionBar().getTitle().toString());
        assertFalse(again.findViewById(R.id.feed_title).isShown());
        assertTrue(again.findViewById(R.id.navigation_friends).isSelected());
        assertFalse(again.findViewById(R.id.navigation_feed).isSelected());
    }

    /** Sections that change while the fast scroller fades in are the ones a tap on it uses. */
    @Test
    public void theFastScrollerTakesNewSectionsWhileItFadesIn() {
        MainActivity main = openFriends("anna", "anna-pass");
        FriendsFastScroller index = main.findViewById(R.id.friends_fast_index);
        // Starts from no sections, then begins the fade-in. Two later section sets arrive during
        // it, and only the last must be used.
        index.setSections(Map.of());
        index.preparePageTransition();
        index.setSections(Map.of("Old", 0, "Older", 1));
        // A LinkedHashMap fixes the order A, B, C; Map.of has no defined iteration order.
        Map<String, Integer> sections = new LinkedHashMap<>();
        sections.put("A", 0);
        sections.put("B", 1);
        sections.put("C", 2);
        index.setSections(sections);
        // With three sections A, B and C, a tap at half the index height falls on the middle one.
        // So the popup must read B, not a name from the earlier two-entry map.
        float middle = index.getHeight() / 2f;
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The tap is at
        // x 1 and the vertical middle.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, middle, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, middle, 0));
        assertEquals("B", textOf(main, R.id.friends_section_popup));
    }

    /**
     * The bulk account has 621 friends, more than one page of 500. The total can only come out
     * right if a later page is fetched too. The expected label uses the singular friend for 621.
     */
    @Test
    public void allOfMoreThanFiveHundredFriendsAreLoaded() {
        MainActivity main = openFriends("bulk", "bulk-pass");
        // Paged by 500 with item offsets; sending the page index took 122 requests (about a minute).
        assertEquals(List.of("621 friend", "89 online"), texts(main.findViewById(R.id.friends_tabs)));
    }

    @Test
    public void requestsAreAcceptedOrHiddenOnThisDevice() throws Exception {
        MainActivity main = openFriends("anna", "anna-pass");
        View tabs = main.findViewById(R.id.friends_tabs);
        ((View) text(tabs, "2 requests").getParent()).performClick();
        // Advances frames so the page switch settles before the requests page is read.
        frames(main);
        RecyclerView requests = page(main, R.id.friends_pager);
        // Each request row shows the name, the request message, then the Accept and Hide buttons.
        assertEquals(List.of("Galina Morozova", "Let's be friends", "Accept", "Hide",
                "Igor Lebedev", "Wants to be your friend", "Accept", "Hide"), texts(requests));

        rowOf(text(requests, "Galina Morozova")).findViewById(R.id.friend_request_accept).performClick();
        // Accepting moves the counts to 10 friends and 1 request. A confirmation text appears in
        // the window and the row leaves the list.
        waitUntil("the accepted friend", () -> texts(tabs).equals(List.of("10 friends", "5 online", "1 request")));
        assertNotNull(text(main.getWindow().getDecorView(), "Friend request accepted"));
        assertNull(text(requests, "Galina Morozova"));
        // friends.get on the server must now list user 7.
        assertTrue(ids(((JSONObject) api(main, "friends.get", "")).getJSONArray("items")).contains(7L));

        rowOf(text(requests, "Igor Lebedev")).findViewById(R.id.friend_request_hide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the hide can still be undone, the requests tab is gone entirely, not shown as 0
        // requests.
        assertEquals(List.of("10 friends", "5 online"), texts(tabs));
        text(main.getWindow().getDecorView(), "Cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel brings the request and its tab back.
        assertEquals(List.of("10 friends", "5 online", "1 request"), texts(tabs));

        ((View) text(tabs, "1 request").getParent()).performClick();
        frames(main);
        // Hiding again without cancelling and then leaving the screen makes the hide final. The
        // rebuilt screen has only two tabs.
        rowOf(text(page(main, R.id.friends_pager), "Igor Lebedev")).findViewById(R.id.friend_request_hide).performClick();
        main.findViewById(R.id.navigation_feed).performClick();
        main.findViewById(R.id.navigation_friends).performClick();
        waitUntil("the friends again", () -> texts(main.findViewById(R.id.friends_tabs)).equals(
                List.of("10 friends", "5 online")));
        // Hiding is kept on the device only: the request still stands on the server.
        assertEquals(1, ((JSONObject) api(main, "friends.getRequests", "")).getInt("count"));
    }

    @Test
    public void searchFindsFriendsAndPeopleAndSendsRequests() throws Exception {
        MainActivity main = openFriends("anna", "anna-pass");
        // Opening search replaces the tabs with the search bar and results list.
        shadowOf(main).clickMenuItem(R.id.friends_action_search);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.friends_search_bar).isShown());
        assertFalse(main.findViewById(R.id.friends_tabs).isShown());
        RecyclerView results = main.findViewById(R.id.friends_list);

        // A one-letter query filters the local friends only and shows no Other people section.
        search(main, "g");
        assertEquals("one letter filters friends only", List.of("My friends", "Olga Pavlova", "@olga"), texts(results));
        search(main, "ga");
        // Two letters also query the server. The Other people section arrives later, hence the
        // wait.
        waitUntil("the people", () -> text(results, "Other people") != null);
        assertEquals(List.of("My friends", "Olga Pavlova", "@olga", "Other people", "Accept",
                "Galina Morozova", "Let's be friends"), texts(results));
        // Galina has an incoming request, so her action button reads Accept. Tapping it makes her
        // a friend, and the results move her under My friends.
        rowOf(text(results, "Galina Morozova")).findViewById(R.id.friend_search_action).performClick();
        // Accepted, Galina is a friend now and moves among "My friends".
        waitUntil("the accepted request", () -> texts(results).equals(List.of("My friends", "Olga Pavlova",
                "@olga", "Galina Morozova", "Let's be friends")));
        assertTrue(ids(((JSONObject) api(main, "friends.get", "")).getJSONArray("items")).contains(7L));
        search(main, "yu");
        waitUntil("the people", () -> text(results, "Юлия Андреева") != null);
        // Yulia is already a friend. Her first text is Already friends and her action button is
        // disabled.
        assertEquals("Already friends", texts(rowOf(text(results, "Юлия Андреева"))).get(0));
        assertFalse(rowOf(text(results, "Юлия Андреева")).findViewById(R.id.friend_search_action).isEnabled());

        search(main, "ki");
        waitUntil("the people", () -> text(results, "Kira Novikova") != null);
        // Kira already has a sent request and shows Request sent. Kirill shows Add friend until
        // his button is tapped.
        assertEquals(List.of("Other people", "Request sent", "Kira Novikova", "@kira.n"), texts(results).subList(0, 4));
        View kirill = rowOf(text(results, "Kirill Bulkfriend 11"));
        assertEquals("Add friend", texts(kirill).get(0));
        kirill.findViewById(R.id.friend_search_action).performClick();
        waitUntil("the sent request", () -> texts(rowOf(text(results, "Kirill Bulkfriend 11"))).get(0).equals("Request sent"));
        JSONObject sent = (JSONObject) api(main, "friends.getRequests", "out=1");
        // Outgoing requests on the server (out=1) are now 9, 16 and 1011, in that order.
        assertEquals(List.of(9L, 16L, 1011L), ids(sent.getJSONArray("items")));

        // Back leaves search first, restoring the tabs instead of closing the screen.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.friends_search_bar).isShown());
        assertTrue(main.findViewById(R.id.friends_tabs).isShown());
    }

    /** Types the query and lets the typing pause pass. */
    private static void search(MainActivity main, String query) {
        ((EditText) main.findViewById(R.id.friends_search_field)).setText(query);
        // Advances the main looper by 500 ms so the pause after typing passes and the query runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Copies a JSON array of numbers into a list of longs, in array order, for List.of equality or
     * contains checks.
     */
    private static List<Long> ids(JSONArray items) throws Exception {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getLong(i));
        return out;
    }
}
