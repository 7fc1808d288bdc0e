/*
 * Drives MainActivity under Robolectric through sign-in, its error cases and 2FA, the registration
 * link, the drawer, the feed selector, clearing the cache in settings, and log out, all against
 * the server AppTestBase provides. A click that posts work to the main looper is followed by
 * idle() before its outcome is checked. Results that depend on network replies are awaited with
 * waitUntil instead. The private helpers read views (text, error, postTexts, currentFragment) or
 * act on the latest dialog or popup (confirmLatestDialog, chooseFeed). declaredAccountType checks
 * the manifest's authenticator metadata against ACCOUNT_TYPE.
 */
package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.oblavan.mizzle.auth.MizzleAuthenticatorService;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.communities.CommunitiesFragment;
import ru.oblavan.mizzle.ui.feed.FeedFragment;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;
import ru.oblavan.mizzle.ui.friends.FriendsFragment;
import ru.oblavan.mizzle.ui.login.LoginFragment;
import ru.oblavan.mizzle.ui.photos.PhotoAlbumsFragment;
import ru.oblavan.mizzle.ui.settings.SettingsFragment;

/** Sign in, registration, the drawer, the settings cache and log out. */
public class SessionJobsTest extends AppTestBase {
    /**
     * Must equal the accountType in the authenticator metadata, which the first test checks
     * through declaredAccountType; account lookups here use it to count stored sessions.
     */
    private static final String ACCOUNT_TYPE = "ru.oblavan.mizzle.account";

    /**
     * Walks the full happy path: the advanced panel starts hidden, the advanced action reveals it,
     * and after the insecure-HTTP warning is confirmed the feed loads and exactly one account
     * holds a token.
     */
    @Test
    public void j1_signInThroughTheAdvancedPanelStoresTheAccountAndShowsTheFeed() throws Exception {
        MainActivity activity = launch().get();
        View panel = activity.findViewById(R.id.advanced_login_panel);
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.advanced_login_action).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        type(activity, R.id.instance_input, server.baseUrl());
        type(activity, R.id.login_input, "anna");
        type(activity, R.id.password_input, "anna-pass");
        ((CheckBox) activity.findViewById(R.id.allow_insecure_http)).setChecked(true);
        activity.findViewById(R.id.sign_in_button).performClick();
        // idle() lets the insecure-HTTP warning dialog appear; sign-in goes on only after its
        // positive button, labelled insecure_http_continue, is tapped.
        idle();
        confirmLatestDialog(activity.getString(R.string.insecure_http_continue));
        waitUntil("the personal feed", () -> !postTexts(activity).isEmpty());

        assertTrue(currentFragment(activity) instanceof FeedFragment);
        assertEquals(activity.getString(R.string.feed_personal), text(activity, R.id.feed_title_text));
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("1@127.0.0.1", accounts[0].name);
        // The access token is stored on the account under the "openvk_access_token" token type and
        // must be non-empty.
        assertFalse(AccountManager.get(activity).peekAuthToken(accounts[0], "openvk_access_token").isEmpty());
        // On a device AccountManager lets the app add only the account types its own
        // authenticator service declares.
        assertEquals(ACCOUNT_TYPE, declaredAccountType(activity));
    }

    @Test
    public void j1_emptyFieldsBadInstanceAndWrongPasswordShowTheirErrors() {
        MainActivity activity = launch().get();
        String required = activity.getString(R.string.required_field);
        // With every field empty only the login error is checked; once login is filled, the next
        // click reports the password, so the fields are validated login first.
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals(required, error(activity, R.id.login_input));

        type(activity, R.id.login_input, "anna");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals(required, error(activity, R.id.password_input));

        // Plain HTTP without the "allow insecure HTTP" tick does not normalise.
        type(activity, R.id.instance_input, server.baseUrl());
        type(activity, R.id.password_input, "anna-pass");
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        // The rejection lands on instance_input as invalid_instance, and the advanced panel is
        // left open so that field is visible. No dialog appears, because the insecure-HTTP warning
        // comes only when the tick is set.
        assertEquals(activity.getString(R.string.invalid_instance), error(activity, R.id.instance_input));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.advanced_login_panel).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password gets past local checks; the server's message is wrapped in api_error.
        // The button is enabled again, the login screen stays, and no account is added.
        submitLogin(activity, "anna", "wrong", "");
        waitUntil("the login error", () -> activity.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.api_error, "Invalid login or password"),
            text(activity, R.id.login_error));
        assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
        assertTrue(currentFragment(activity) instanceof LoginFragment);
        assertEquals(0, AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void j1_twoFactorErrorOpensTheCodeFieldAndTheCodeSignsIn() {
        MainActivity activity = launch().get();
        // dmitry's sign-in needs a second factor: an empty code gives an error mentioning "2fa",
        // opens the advanced panel and moves focus to two_factor_input.
        submitLogin(activity, "dmitry", "dmitry-pass", "");
        waitUntil("the 2FA error", () -> activity.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.login_error).contains("2fa"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.advanced_login_panel).getVisibility());
        assertTrue(activity.findViewById(R.id.two_factor_input).hasFocus());

        // The same credentials with the code "123456" then sign in, and the stored account is user
        // 4's.
        submitLogin(activity, "dmitry", "dmitry-pass", "123456");
        waitUntil("the feed", () -> !postTexts(activity).isEmpty());
        assertEquals("4@127.0.0.1",
            AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE)[0].name);
    }

    @Test
    public void j2_registerOpensTheInstanceRegistrationPage() {
        MainActivity activity = launch().get();
        // An instance that does not normalise (plain HTTP, not allowed) falls back to openvk.org.
        type(activity, R.id.instance_input, server.baseUrl());
        activity.findViewById(R.id.register_action).performClick();
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("https://openvk.org/reg", fallback.getDataString());

        ((CheckBox) activity.findViewById(R.id.allow_insecure_http)).setChecked(true);
        // With the tick set, the same base is accepted, and the page is the base followed by
        // "/reg".
        activity.findViewById(R.id.register_action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "/reg", intent.getDataString());
    }

    @Test
    public void j3_drawerHeaderRowsAndProfile() {
        MainActivity activity = signIn("anna", "anna-pass");
        waitUntil("the drawer header", () -> "Anna Orlova".equals(text(activity, R.id.drawer_title)));
        assertEquals(server.baseUrl().substring("http://".length()), text(activity, R.id.drawer_subtitle));
        ImageView avatar = activity.findViewById(R.id.drawer_avatar_image);
        // The avatar arrives asynchronously; once it is a CircleBitmapDrawable the image is shown
        // and the placeholder is gone.
        waitUntil("the round avatar", () -> avatar.getDrawable() instanceof CircleBitmapDrawable);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_avatar_placeholder).getVisibility());

        // rows and screens are parallel arrays paired by index. Feed is last so the loop ends on
        // FeedFragment, which the not-ready loop below expects to stay current.
        int[] rows = {R.id.navigation_friends, R.id.navigation_communities, R.id.navigation_photos,
            R.id.navigation_settings, R.id.navigation_feed};
        Class<?>[] screens = {FriendsFragment.class, CommunitiesFragment.class, PhotoAlbumsFragment.class,
            SettingsFragment.class, FeedFragment.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            idle();
            assertEquals(screens[i], currentFragment(activity).getClass());
            assertTrue(activity.findViewById(rows[i]).isSelected());
        }

        int[] notReady = {R.id.navigation_messages, R.id.navigation_notifications, R.id.navigation_videos,
            R.id.navigation_audio, R.id.navigation_documents};
        for (int row : notReady) {
            // The toast record is cleared before each click, so the latest toast comes from that
            // row alone.
            ShadowToast.reset();
            activity.findViewById(row).performClick();
            idle();
            assertEquals(activity.getString(R.string.not_ready), ShadowToast.getTextOfLatestToast());
            // A not-ready row only shows the not_ready toast and leaves the current screen as it
            // was.
            assertTrue(currentFragment(activity) instanceof FeedFragment);
        }

        activity.findViewById(R.id.drawer_profile_header).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile header starts ProfileActivity for the signed-in user, id 1 for anna.
        assertEquals(1L, profile.getLongExtra("user_id", 0));
    }

    @Test
    public void j3_feedSelectorSwitchesBetweenPersonalAndGlobalFeeds() {
        MainActivity activity = signIn("anna", "anna-pass");
        // "Cat of the day." appears only in the global feed for anna, so its presence tells the
        // two feeds apart.
        assertFalse(postTexts(activity).contains("Cat of the day."));

        chooseFeed(activity, R.string.feed_global);
        assertEquals(activity.getString(R.string.feed_global), text(activity, R.id.feed_title_text));
        waitUntil("the global feed", () -> postTexts(activity).contains("Cat of the day."));

        chooseFeed(activity, R.string.feed_personal);
        assertEquals(activity.getString(R.string.feed_personal), text(activity, R.id.feed_title_text));
        // Both conditions are needed: an empty list, as before loading, would otherwise pass the
        // "no cat post" check.
        waitUntil("the personal feed", () -> !postTexts(activity).isEmpty()
            && !postTexts(activity).contains("Cat of the day."));
    }

    @Test
    public void j21_settingsShowsCacheFiguresAndClearingLowersThem() {
        MainActivity activity = signIn("anna", "anna-pass");
        ImageView avatar = activity.findViewById(R.id.drawer_avatar_image);
        waitUntil("the drawer avatar", () -> avatar.getDrawable() instanceof CircleBitmapDrawable);
        // Opening the own profile puts it in the profile cache.
        activity.findViewById(R.id.drawer_profile_header).performClick();
        // Robolectric records the started intent without launching it, so the profile activity is
        // built from that intent; setup() takes it through create, start and resume.
        ActivityController<ProfileActivity> opened = Robolectric.buildActivity(ProfileActivity.class,
            shadowOf(activity).getNextStartedActivity()).setup();
        ProfileActivity profile = opened.get();
        waitUntil("the profile", () -> {
            TextView name = profile.findViewById(R.id.profile_name);
            return name != null && name.getText().toString().contains("Anna Orlova");
        });
        // The profile is torn down before settings are opened, so only MainActivity remains on
        // screen.
        opened.pause().stop().destroy();

        activity.findViewById(R.id.navigation_settings).performClick();
        String loading = activity.getString(R.string.loading);
        // The summary shows the loading string until the cache figures are computed.
        waitUntil("the cache figures", () -> !loading.equals(text(activity, R.id.settings_cache_summary)));
        String before = text(activity, R.id.settings_cache_summary);
        // The lookaheads reject a memory or disk figure of "0 B", and the profile count must be 1
        // or more without a leading zero; "12 KB in memory, 40 KB on disk, 1 profiles" would
        // match.
        assertTrue(before, before.matches("(?!0 B ).+ in memory, (?!0 B ).+ on disk, [1-9]\\d* profiles"));

        activity.findViewById(R.id.settings_cache).performClick();
        idle();
        // The clear confirmation's positive button is labelled clear; the figures are then
        // recomputed, so the summary is awaited again before the exact zero values are checked.
        confirmLatestDialog(activity.getString(R.string.clear));
        waitUntil("the cleared toast", () ->
            activity.getString(R.string.settings_cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the new figures", () -> !loading.equals(text(activity, R.id.settings_cache_summary)));
        assertEquals("0 B in memory, 0 B on disk, 0 profiles", text(activity, R.id.settings_cache_summary));
    }

    @Test
    public void j22_logoutRemovesTheAccountAndSigningInAgainWorks() {
        MainActivity activity = signIn("anna", "anna-pass");
        activity.findViewById(R.id.navigation_settings).performClick();
        idle();
        activity.findViewById(R.id.settings_logout).performClick();
        idle();
        // The logout confirmation removes the account and returns to the login screen with the
        // toolbar hidden.
        confirmLatestDialog(activity.getString(R.string.logout));
        idle();

        assertEquals(0, AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE).length);
        assertTrue(currentFragment(activity) instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.login_input).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        // A second sign-in after logout must again leave exactly one account, not a leftover plus
        // a new one.
        submitLogin(activity, "anna", "anna-pass", "");
        waitUntil("the feed again", () -> !postTexts(activity).isEmpty());
        assertEquals(1, AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE).length);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so the effects of a click that posts work are
        // visible before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(MainActivity activity, int id) {
        // Gives null when the field has no error set, so a missing error fails the assertEquals
        // with a clear message.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static Fragment currentFragment(MainActivity activity) {
        // The fragment in content_container is the screen the activity currently shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private static void confirmLatestDialog(String button) {
        // The latest dialog must be an androidx AlertDialog that is showing. Its positive button
        // label is checked before the click, so the wrong dialog fails the test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The account type of the authenticator service the manifest registers, as AccountManager reads it. */
    private static String declaredAccountType(MainActivity activity) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // Finds the service in this package that answers ACTION_AUTHENTICATOR_INTENT, with its
        // meta-data loaded. It must be MizzleAuthenticatorService.
        ServiceInfo service = packages.resolveService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
            .setPackage(activity.getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(MizzleAuthenticatorService.class.getName(), service.name);
        XmlResourceParser xml = service.loadXmlMetaData(packages, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // next() passes the document start and any non-tag events until the first start tag, the
        // root of the authenticator XML.
        while (xml.next() != XmlResourceParser.START_TAG) {
            // skips to <account-authenticator>
        }
        assertEquals(AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME, xml.getName());
        // accountType is read from the android namespace, as the platform reads it.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
    }

    /** The texts of the post cards the feed list shows. */
    private static List<String> postTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        // Only the cards the RecyclerView has laid out as children are read, so posts scrolled out
        // of view are not included.
        RecyclerView list = activity.findViewById(R.id.feed_list);
        // Off the feed screen the list is absent, and an empty result lets waitUntil conditions
        // stay false instead of throwing.
        if (list == null) return texts;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView post = list.getChildAt(i).findViewById(R.id.post_text);
            if (post != null) texts.add(post.getText().toString());
        }
        return texts;
    }

    /** Taps feed_title and the feed_selector item with the given title. */
    private static void chooseFeed(MainActivity activity, int title) {
        activity.findViewById(R.id.feed_title).performClick();
        idle();
        // Tapping feed_title opens a popup whose content is a ListView; the most recent popup
        // window is taken as the feed selector.
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their toString against the title string, and the click goes
            // through performItemClick with no view.
            if (menu.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no item matches the requested title.
        throw new AssertionError("no feed_selector item " + activity.getString(title));
    }
}
