/*
 * Robolectric tests drive the app's own profile, other users' profiles, communities, the
 * communities list and incoming or in-text links through real views, mostly starting from a
 * signed-in main screen. The app's startActivity calls are only recorded by Robolectric, so each
 * test reads that queue with nextIntent or peekNext, and startNext builds the requested activity
 * itself with setup(). The queue is shared application state: every expected launch must be
 * consumed in order, or a later nextIntent sees an earlier intent. The view lookups (text, find,
 * rowOf, page) walk the view tree, count only shown TextViews and match by substring. The
 * qualifiers fix the screen size, so lists lay out their rows with real widths and heights.
 */
package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.feed.CommunityActivity;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;

/** Profiles, communities, the communities list and links. */
@Config(qualifiers = "w411dp-h891dp")
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void ownProfileFromTheDrawerHeaderShowsHeaderInfoAndFilteredWall() {
        MainActivity main = signIn("anna", "anna-pass");
        // Clicking the drawer header only records an intent; startNext consumes it and builds the
        // ProfileActivity, the way the system would.
        main.findViewById(R.id.drawer_profile_header).performClick();
        ProfileActivity profile = startNext(ProfileActivity.class);
        RecyclerView list = profile.findViewById(R.id.profile_list);
        // Both the header line and the wall's post count live inside the same list, so waiting for
        // both keeps the assertions below from racing the loads.
        waitUntil("the header and wall", () -> text(list, "Testing Mizzle") != null && text(list, "4 posts") != null);

        assertEquals("Anna Orlova", textOf(profile, R.id.profile_name));
        assertEquals("Online", textOf(profile, R.id.profile_online));
        assertEquals("9\nfriends", textOf(profile, R.id.profile_friends));
        assertEquals("12\naudios", textOf(profile, R.id.profile_audios));
        // Before the info is expanded the secondary stats row is not shown; after the show-info
        // tap below, the groups count inside it is shown.
        assertFalse(profile.findViewById(R.id.profile_stats_secondary).isShown());
        // The avatar counts as loaded only when its placeholder has been replaced by a
        // CircleBitmapDrawable.
        waitUntil("the avatar", () -> ((ImageView) profile.findViewById(R.id.profile_avatar)).getDrawable()
                instanceof CircleBitmapDrawable);
        // The own profile carries the drawer, filled from users.get.
        waitUntil("the drawer title", () -> "Anna Orlova".equals(textOf(profile, R.id.drawer_title)));

        // Expanding the info adds its sections as rows of the same list, which is why they are
        // looked up in the list and not by id.
        profile.findViewById(R.id.profile_show_info).performClick();
        waitUntil("the info sections", () -> text(list, "Birthday: 14.3.1996") != null);
        assertNotNull(text(list, "Telegram: @anna_orlova"));
        assertNotNull(text(list, "University: Moscow State University"));
        assertNotNull(text(list, "Favourite editor: Android Studio"));
        assertEquals("3\ngroups", textOf(profile, R.id.profile_groups));
        assertTrue(profile.findViewById(R.id.profile_groups).isShown());

        // find scrolls through the whole list, so it also sees off-screen rows. The full wall has
        // 4 posts, one of them a greeting from someone else; the own-posts filter leaves 3 posts
        // and drops that greeting.
        assertNotNull(find(list, "Happy birthday, Anna!"));
        ((View) find(list, "Own posts").getParent()).performClick();
        waitUntil("the owner's posts", () -> text(list, "3 posts") != null);
        assertNull(find(list, "Happy birthday, Anna!"));
    }

    @Test
    public void friendRowsOpenOtherProfilesWithBadgeAndBannedAvatar() {
        MainActivity main = signIn("anna", "anna-pass");
        main.findViewById(R.id.navigation_friends).performClick();
        View friends = main.findViewById(R.id.content_container);
        waitUntil("the friends", () -> text(friends, "Nikolai Zaitsev") != null);

        // rowOf climbs from the name to the whole RecyclerView row, so the click reaches the row's
        // listener rather than only the text view.
        rowOf(text(friends, "Nikolai Zaitsev")).performClick();
        ProfileActivity nikolai = startNext(ProfileActivity.class);
        waitUntil("Nikolai's header", () -> "Nikolai Zaitsev".equals(textOf(nikolai, R.id.profile_name)));
        TextView name = nikolai.findViewById(R.id.profile_name);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the badge drawn
        // after the name.
        assertNotNull("verified badge", name.getCompoundDrawables()[2]);
        assertEquals("OpenVK maintainer (verified)", textOf(nikolai, R.id.profile_status));
        assertNull("no drawer on another user's profile", nikolai.findViewById(R.id.drawer_title));
        // Every image button in the toolbar is clicked; the assertion below only holds if one of
        // them finishes the activity.
        for (View view : all(nikolai.findViewById(R.id.profile_toolbar))) {
            if (view instanceof ImageButton) view.performClick();
        }
        assertTrue(nikolai.isFinishing());

        // The friends list in the main activity is still alive, so a second row can be tapped
        // after the first profile finished.
        rowOf(text(friends, "Fedor Sokolov")).performClick();
        ProfileActivity fedor = startNext(ProfileActivity.class);
        waitUntil("Fedor's header", () -> "Fedor Sokolov".equals(textOf(fedor, R.id.profile_name)));
        ImageView avatar = fedor.findViewById(R.id.profile_avatar);
        // The shadow records which resource the drawable was built from, which shows that the
        // banned placeholder was used and not a downloaded avatar.
        assertEquals(R.drawable.banned, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertTrue(textOf(fedor, R.id.profile_online).startsWith("Last seen "));
    }

    @Test
    public void communityFromAnAuthorTapShowsHeaderPagesWallAndJoinsAndLeaves() throws Exception {
        MainActivity main = signIn("anna", "anna-pass");
        // Tapping a post's author name in the feed opens that community.
        find(main.findViewById(R.id.feed_list), "Moscow Photo Walk").performClick();
        CommunityActivity community = startNext(CommunityActivity.class);
        RecyclerView list = community.findViewById(R.id.profile_list);
        // The profile and the wall load in parallel; the wall's posts also carry the community's name.
        waitUntil("the header and wall", () -> "Event".equals(textOf(community, R.id.community_profile_type))
                && text(list, "25 posts") != null);
        assertEquals("Moscow Photo Walk", textOf(community, R.id.community_profile_name));
        assertEquals("A photo walk through the city centre.", textOf(community, R.id.community_profile_summary));
        assertEquals("4\nmembers", textOf(community, R.id.community_members));
        waitUntil("the avatar", () -> ((ImageView) community.findViewById(R.id.community_profile_avatar)).getDrawable()
                instanceof CircleBitmapDrawable);
        community.findViewById(R.id.community_profile_show_info).performClick();
        waitUntil("the info block", () -> text(list, "Address: @photowalk") != null);
        assertNotNull(text(list, "Description: A photo walk"));
        assertNotNull(text(list, "Date: "));
        assertFalse(community.findViewById(R.id.community_profile_summary).isShown());

        // Each poll scrolls further down, so the list reaches its end and asks for the next wall
        // page; the 25th post only appears once that page has loaded.
        waitUntil("the second wall page", () -> {
            list.scrollBy(0, 4000);
            return text(list, "Photo walk checklist, item 25") != null;
        });

        // Scrolling back to the top lays out the header row again, so its membership button is
        // shown and can be found.
        list.scrollToPosition(0);
        waitUntil("the button", () -> text(list, "Leave") != null);
        text(list, "Leave").performClick();
        waitUntil("Join", () -> "Join".equals(textOf(community, R.id.community_membership_action)));
        // The membership is checked on the server through the API and not only through the button
        // label: leaving takes the count from 4 to 3, joining brings it back to 4.
        JSONObject left = ((JSONArray) api(community, "groups.getById", "group_id=3")).getJSONObject(0);
        assertEquals(0, left.getInt("is_member"));
        assertEquals(3, left.getInt("members_count"));
        text(list, "Join").performClick();
        waitUntil("Leave", () -> "Leave".equals(textOf(community, R.id.community_membership_action)));
        JSONObject joined = ((JSONArray) api(community, "groups.getById", "group_id=3")).getJSONObject(0);
        assertEquals(1, joined.getInt("is_member"));
        assertEquals(4, joined.getInt("members_count"));
    }

    @Test
    public void communitiesListHasTabsSectionsAndRowsThatOpenCommunities() {
        MainActivity main = signIn("anna", "anna-pass");
        main.findViewById(R.id.navigation_communities).performClick();
        // The communities fragment has to be attached before rebuildFromBackStack can replace it.
        main.getSupportFragmentManager().executePendingTransactions();
        // The view goes to the back stack while its lists load, and a new view loads them again.
        rebuildFromBackStack(main);
        // After the rebuild, the screen's view and its lists are new objects, so the lookups start
        // from the content container again.
        View screen = main.findViewById(R.id.content_container);
        waitUntil("the tabs", () -> text(screen, "2 communities") != null && text(screen, "1 managed") != null
                && text(screen, "1 event") != null);

        RecyclerView communities = page(main, R.id.communities_pager);
        // texts lists the shown texts in order: each row yields a section letter, the name and the
        // member count.
        assertEquals(List.of("M", "Mizzle Testers", "4 members", "O", "OpenVK News", "10 members"), texts(communities));
        assertNotNull("verified badge", text(communities, "OpenVK News").getCompoundDrawables()[2]);
        waitUntil("the avatars", () -> ((ImageView) rowOf(text(communities, "OpenVK News"))
                .findViewById(R.id.community_avatar)).getDrawable() instanceof CircleBitmapDrawable);

        ((View) text(screen, "1 event").getParent()).performClick();
        // The pager animates its page change through drawing, so without these frames page could
        // still return the previous tab's list.
        frames(main);
        waitUntil("the events tab", () -> texts(page(main, R.id.communities_pager)).equals(
                List.of("M", "Moscow Photo Walk", "4 members")));
        ((View) text(screen, "1 managed").getParent()).performClick();
        frames(main);
        waitUntil("the managed tab", () -> texts(page(main, R.id.communities_pager)).equals(
                List.of("M", "Mizzle Testers", "4 members")));

        // The managed tab's row opens a CommunityActivity for that club.
        rowOf(text(page(main, R.id.communities_pager), "Mizzle Testers")).performClick();
        CommunityActivity club = startNext(CommunityActivity.class);
        waitUntil("the community", () -> "Mizzle Testers".equals(textOf(club, R.id.community_profile_name)));
        // anna administers club 1, so there is nothing to join or leave.
        assertFalse(club.findViewById(R.id.community_membership_container).isShown());
    }

    /** Boris has one community a tab, so the fast index stays hidden and must not keep the main thread busy. */
    @Test
    public void aListOfOneSectionLetsTheMainThreadRest() {
        // This account has one community in each tab, so its list has a single section.
        MainActivity main = signIn("boris", "boris-pass");
        main.findViewById(R.id.navigation_communities).performClick();
        waitUntil("the communities", () -> texts(page(main, R.id.communities_pager)).equals(
                List.of("O", "OpenVK News", "10 members")));
    }

    @Test
    public void deepLinksOpenTheirScreensAndWaitForSignIn() throws Exception {
        addBrowser();
        // setup() runs the whole lifecycle with the link intent before anyone has signed in; the
        // link is held and only followed after submitLogin.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view("openvk://id2")).setup();
        MainActivity main = controller.get();
        submitLogin(main, "anna", "anna-pass", "");
        // peekNext does not consume the intent, so nextIntent below can still check it.
        waitUntil("the link held over sign-in", () -> peekNext() != null);
        assertEquals(2L, nextIntent(ProfileActivity.class).getLongExtra("user_id", 0));

        // newIntent delivers each later link to the same running activity, as a device does while
        // the activity is open.
        controller.newIntent(view(server.baseUrl() + "/club1"));
        assertEquals(1L, nextIntent(CommunityActivity.class).getLongExtra("community_id", 0));
        // A link to a wall post owned by -2 opens community 2, the post's owner.
        controller.newIntent(view(server.baseUrl() + "/wall-2_1"));
        assertEquals(2L, nextIntent(CommunityActivity.class).getLongExtra("community_id", 0));
        // A bare screen name has to be resolved over the network first, so its screen starts later
        // and is waited for.
        controller.newIntent(view("openvk://photowalk"));
        waitUntil("the resolved screen name", () -> peekNext() != null);
        assertEquals(3L, nextIntent(CommunityActivity.class).getLongExtra("community_id", 0));
        // A name that does not resolve shows a toast and starts nothing.
        controller.newIntent(view(server.baseUrl() + "/nobody.here"));
        waitUntil("the error toast", () -> "Could not open this link".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(peekNext());

        // A foreign https link goes to the browser that addBrowser installed: the intent has no
        // component but carries the browser's package.
        controller.newIntent(view("https://example.org/page"));
        Intent browser = nextIntent(null);
        assertEquals("org.example.browser", browser.getPackage());
        assertEquals("https://example.org/page", browser.getDataString());

        // A friends link restarts MainActivity; feeding that intent back as newIntent is what
        // switches the screen to the friends list.
        controller.newIntent(view(server.baseUrl() + "/friends"));
        controller.newIntent(nextIntent(MainActivity.class));
        waitUntil("the friends", () -> text(main.findViewById(R.id.content_container), "9 friends") != null);
    }

    @Test
    public void mentionsWebPlaceAndSiteLinksInTextOpenTheirTargets() throws Exception {
        MainActivity main = signIn("anna", "anna-pass");
        addBrowser();
        // The feed post's text carries a mention span over the name, and tapping it opens that
        // user's profile.
        tapLink(find(main.findViewById(R.id.feed_list), "Coffee with Anna"), "Anna");
        ProfileActivity profile = startNext(ProfileActivity.class);
        RecyclerView wall = profile.findViewById(R.id.profile_list);
        waitUntil("the wall", () -> text(wall, "Mizzle Testers") != null);

        // The same wall text holds a community mention and a web link, each a separate span.
        tapLink(text(wall, "Mizzle Testers"), "Mizzle Testers");
        assertEquals(1L, nextIntent(CommunityActivity.class).getLongExtra("community_id", 0));
        tapLink(text(wall, "Mizzle Testers"), "https://example.org/mizzle/notes");
        assertEquals("https://example.org/mizzle/notes", nextIntent(null).getDataString());
        find(wall, "Palace Square").performClick();
        // A place opens a geo URI with the coordinates, repeated in the query together with the
        // URL-encoded place name as label.
        assertEquals("geo:59.9343,30.3351?q=59.9343%2C30.3351(Palace%20Square)", nextIntent(null).getDataString());

        find(main.findViewById(R.id.feed_list), "OpenVK News").performClick();
        CommunityActivity community = startNext(CommunityActivity.class);
        waitUntil("the community", () -> text(community.findViewById(R.id.profile_list), "OpenVK News") != null);
        community.findViewById(R.id.community_profile_show_info).performClick();
        waitUntil("the site row", () -> text(community.findViewById(R.id.profile_list), "Website:") != null);
        // The community's website row opens the site in the browser.
        text(community.findViewById(R.id.profile_list), "Website:").performClick();
        assertEquals("https://example.org/news", nextIntent(null).getDataString());
    }

    // ---- helpers, also used by FriendsJobsTest ----

    /** Calls the stand-in's API as the signed-in account and returns the whole answer. */
    /** Runs a second of frames, so animations driven by drawing (a pager's page change) end. */
    static void frames(Activity activity) {
        // The bitmap takes the root's size, so the window must already be laid out; createBitmap
        // rejects a width or height of zero.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten steps of 100 ms make one second of main-looper time, and each step draws the tree
        // once so drawing-driven animations advance.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
    }

    /** The list of the pager's current page. */
    static RecyclerView page(Activity activity, int pagerId) {
        // The current page is the child whose left edge equals the pager's scroll offset; for
        // example, with pages 1080 pixels wide and scrollX at 1080, the second page's left is 1080
        // and it matches. While a scroll is half done no child matches and the error below is
        // thrown.
        ViewPager pager = activity.findViewById(pagerId);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                // The first RecyclerView found under the page's view is returned.
                for (View view : all(child)) if (view instanceof RecyclerView) return (RecyclerView) view;
            }
        }
        throw new AssertionError("no current page");
    }
    /**
     * Wraps a URI in a plain ACTION_VIEW intent, as a tapped link would arrive.
     */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Installs a browser for http, https and geo links, as a device has. */
    static void addBrowser() throws Exception {
        // The browser is only a registered component; nothing in it ever runs, and the tests check
        // the intent that targets it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity only resolves to activities whose filter has CATEGORY_DEFAULT, so
        // without it the links would find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataScheme("geo");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /** Taps the link span over label in the view's text. */
    static void tapLink(TextView view, String label) {
        // The text must be a Spanned, as it is when the app attached link spans.
        Spanned text = (Spanned) view.getText();
        // indexOf finds the first occurrence of label, so the span must cover that occurrence.
        int start = text.toString().indexOf(label);
        ClickableSpan[] spans = text.getSpans(start, start + label.length(), ClickableSpan.class);
        // Exactly one clickable span may overlap the label; the click is then called directly and
        // skips touch handling.
        assertEquals("links over " + label, 1, spans.length);
        spans[0].onClick(view);
    }

    /**
     * Looks at the next recorded intent without removing it from the queue.
     */
    static Intent peekNext() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** The next intent the app started; for an activity of this app its class is checked. */
    static Intent nextIntent(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the queue. A null type means an implicit
        // intent with no component is expected.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type == null ? null : type.getName(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity the app asked for last, as the system would. */
    static <T extends Activity> T startNext(Class<T> type) {
        // The intent is consumed and checked by nextIntent, then the activity is built and taken
        // through create, start and resume.
        return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
    }

    /**
     * Returns null when the activity has no view with that id, as for the drawer on another user's
     * profile.
     */
    static String textOf(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The first shown TextView under root whose text contains value, or null. */
    static TextView text(View root, String value) {
        // The first match in all's order wins, and matching is by substring, so "4 posts" would
        // also match "14 posts".
        for (View view : all(root)) {
            if (view instanceof TextView && view.isShown()
                    && ((TextView) view).getText().toString().contains(value)) {
                return (TextView) view;
            }
        }
        return null;
    }
    /** Scrolls the list from the top until a shown TextView contains value; null if none does. */
    static TextView find(RecyclerView list, String value) {
        // Each position is scrolled to and the main looper idled so the row is bound and laid out
        // before searching; the list stays scrolled to the match.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = text(list, value);
            if (found != null) return found;
        }
        return null;
    }

    /** Puts the shown screen's view on the back stack and brings it back, as a new view. */
    static void rebuildFromBackStack(MainActivity main) {
        FragmentManager fragments = main.getSupportFragmentManager();
        // Replacing the screen with an empty fragment on the back stack destroys its view; popping
        // it back makes the fragment build a new one.
        fragments.beginTransaction().replace(R.id.content_container, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStack();
        fragments.executePendingTransactions();
    }

    /** The RecyclerView row holding the view. */
    static View rowOf(View view) {
        assertNotNull(view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }
}
