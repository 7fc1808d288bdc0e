/*
 * Hosts the app's shell: a toolbar, a navigation drawer with a profile header, and one content
 * container whose fragment is swapped between login, feed, settings, photos, friends and
 * communities. Each show method first asks AccountStore for an active session and falls back to
 * the login screen without one; otherwise it sets the toolbar, drawer lock, selected drawer item
 * and drawer profile, then replaces the fragment. Intents reaching onCreate or onNewIntent may
 * carry a destination, a drawer-open flag or a data URI, and each handler removes what it acts on.
 * The globalFeed flag picks the feed kind and is kept across recreation in the saved state. The
 * drawer name and avatar come from the OpenVkApiClient, which is shut down in onDestroy.
 */
package ru.oblavan.mizzle.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.InstanceUrl;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.communities.CommunitiesFragment;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;
import ru.oblavan.mizzle.ui.feed.FeedFragment;
import ru.oblavan.mizzle.ui.feed.OpenVkLinkRouter;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;
import ru.oblavan.mizzle.ui.friends.FriendsFragment;
import ru.oblavan.mizzle.ui.login.LoginFragment;
import ru.oblavan.mizzle.ui.photos.PhotoAlbumsFragment;
import ru.oblavan.mizzle.ui.settings.SettingsFragment;

/**
 * Receives login completion and logout confirmation from its fragments, and clicks from the feed
 * title and every drawer item listed in onCreate.
 */
public final class MainActivity extends AppCompatActivity
        implements LoginFragment.LoginListener,
        SettingsFragment.SettingsListener,
        View.OnClickListener {

    /**
     * Bundle key under which globalFeed is saved and restored.
     */
    private static final String STATE_GLOBAL_FEED = "global_feed";
    /**
     * Carries one of the DESTINATION_* values; openDestinationIntent is the way other screens set
     * it.
     */
    private static final String EXTRA_DESTINATION = "destination";
    public static final String EXTRA_OPEN_DRAWER = "open_drawer";

    /**
     * Any value other than friends, communities, photos or settings, this one included, opens the
     * feed.
     */
    public static final String DESTINATION_FEED = "feed";
    public static final String DESTINATION_FRIENDS = "friends";
    public static final String DESTINATION_COMMUNITIES = "communities";
    public static final String DESTINATION_SETTINGS = "settings";
    public static final String DESTINATION_PHOTOS = "photos";

    private AccountStore accountStore;
    private OpenVkApiClient apiClient;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;

    private TextView drawerTitle;
    private TextView drawerSubtitle;
    private TextView drawerAvatarPlaceholder;
    private ImageView drawerAvatarImage;
    /**
     * URL of the avatar most recently asked for; async results for any other URL are dropped.
     */
    private String drawerAvatarUrl;
    /**
     * URL whose bitmap is on screen; it differs from drawerAvatarUrl while a load is pending, and
     * a request for this same URL is skipped.
     */
    private String drawerAvatarBitmapUrl;

    private View feedTitle;
    private TextView feedTitleText;
    private ImageView feedTitleArrow;

    private View feedNavigation;
    private View settingsNavigation;
    private View photosNavigation;
    private View friendsNavigation;
    private View communitiesNavigation;

    /**
     * True shows the global feed, false the personal one; passed to FeedFragment.newInstance and
     * used to pick the feed title text.
     */
    private boolean globalFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        accountStore = new AccountStore(this);
        apiClient = new OpenVkApiClient(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        drawerTitle = findViewById(R.id.drawer_title);
        drawerSubtitle = findViewById(R.id.drawer_subtitle);
        drawerAvatarPlaceholder = findViewById(R.id.drawer_avatar_placeholder);
        drawerAvatarImage = findViewById(R.id.drawer_avatar_image);

        feedTitle = findViewById(R.id.feed_title);
        feedTitleText = findViewById(R.id.feed_title_text);
        feedTitleArrow = findViewById(R.id.feed_title_arrow);
        feedTitle.setOnClickListener(this);

        feedNavigation = findViewById(R.id.navigation_feed);
        settingsNavigation = findViewById(R.id.navigation_settings);
        photosNavigation = findViewById(R.id.navigation_photos);
        friendsNavigation = findViewById(R.id.navigation_friends);
        communitiesNavigation = findViewById(R.id.navigation_communities);

        // Every drawer item gets the same listener; ids with no branch in onClick only show a
        // toast.
        int[] clickableViewIds = {
                R.id.drawer_profile_header,
                R.id.navigation_feed,
                R.id.navigation_messages,
                R.id.navigation_notifications,
                R.id.navigation_friends,
                R.id.navigation_communities,
                R.id.navigation_photos,
                R.id.navigation_videos,
                R.id.navigation_audio,
                R.id.navigation_documents,
                R.id.navigation_settings
        };
        for (int viewId : clickableViewIds) {
            findViewById(viewId).setOnClickListener(this);
        }

        // Must come before the toggle is built, so getSupportActionBar returns this toolbar in the
        // show methods.
        setSupportActionBar(toolbar);
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.content_description_navigation,
                R.string.content_description_navigation
        );
        drawerLayout.addDrawerListener(drawerToggle);
        // Draws the navigation icon for the drawer's current state; it is then tinted white.
        drawerToggle.syncState();
        drawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);
        // Replaces the toggle's own navigation click so the icon opens a closed drawer and closes
        // an open one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        // On recreation the fragment manager has already restored the previous fragment, so only
        // the toolbar and drawer are rebuilt here, for that fragment, and no fragment is replaced.
        if (savedInstanceState == null) {
            if (accountStore.getActiveSession() == null) {
                showLogin();
            } else {
                showFeed();
            }
        } else {
            if (accountStore.getActiveSession() != null) {
                // Restored before configureFeedShell, which reads it to choose the feed title
                // text.
                globalFeed = savedInstanceState.getBoolean(STATE_GLOBAL_FEED, false);
                configureFeedShell();
                // configureFeedShell first sets up the feed shell; configureRestoredScreen then
                // corrects title and selection if a non-feed screen was restored.
                configureRestoredScreen(getSupportFragmentManager().findFragmentById(R.id.content_container));
            } else {
                // The session ended while the activity was gone, so the restored fragment is
                // replaced by login.
                showLogin();
            }
        }

        // The three handlers run independently on the launching intent, and each one does nothing
        // without a session.
        openDestinationIfRequested(getIntent());
        openDrawerIfRequested(getIntent());
        openDeepLinkIfRequested(getIntent());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front and
     * delivers this intent to onNewIntent instead of starting a second instance.
     */
    public static Intent openDrawerIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OPEN_DRAWER, true);
        return intent;
    }

    public static Intent openDestinationIntent(Context context, String destination) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_DESTINATION, destination);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this intent, so onLoginCompleted retries the newest deep link.
        setIntent(intent);
        openDestinationIfRequested(intent);
        openDrawerIfRequested(intent);
        openDeepLinkIfRequested(intent);
    }

    private void openDestinationIfRequested(Intent intent) {
        // Without a session the destination is ignored and stays on the intent.
        if (intent == null || accountStore.getActiveSession() == null) {
            return;
        }

        String destination = intent.getStringExtra(EXTRA_DESTINATION);
        if (destination == null) {
            return;
        }

        // Removed before navigating so that this intent does not trigger the same navigation if it
        // is read again.
        intent.removeExtra(EXTRA_DESTINATION);
        if (DESTINATION_FRIENDS.equals(destination)) {
            showFriends();
        } else if (DESTINATION_COMMUNITIES.equals(destination)) {
            showCommunities();
        } else if (DESTINATION_PHOTOS.equals(destination)) {
            showPhotos();
        } else if (DESTINATION_SETTINGS.equals(destination)) {
            showSettings();
        } else {
            showFeed();
        }
    }

    private void openDrawerIfRequested(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_OPEN_DRAWER, false)) {
            return;
        }
        if (accountStore.getActiveSession() == null) {
            return;
        }

        intent.removeExtra(EXTRA_OPEN_DRAWER);
        // Posted so the drawer opens after the view work already queued by onCreate or
        // onNewIntent.
        drawerLayout.post(() -> drawerLayout.openDrawer(GravityCompat.START));
    }

    private void openDeepLinkIfRequested(Intent intent) {
        if (intent == null || intent.getData() == null || accountStore.getActiveSession() == null) {
            return;
        }

        // Links the router accepts are cleared from the intent; if it refuses a VIEW intent, the
        // link goes to ExternalLinkOpener with a toast on failure, and is cleared either way.
        // Unrouted data on any other action is left in place.
        if (OpenVkLinkRouter.open(this, intent.getData())) {
            intent.setData(null);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (!ExternalLinkOpener.open(this, intent.getData())) {
                Toast.makeText(this, R.string.deep_link_error, Toast.LENGTH_SHORT).show();
            }
            intent.setData(null);
        }
    }

    @Override
    public void onLoginCompleted() {
        hideKeyboard();
        // Each login starts on the personal feed.
        globalFeed = false;
        showFeed();
        // A link that arrived before login was skipped for lack of a session and is still on the
        // intent, so it is tried now.
        openDeepLinkIfRequested(getIntent());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The feed title sits in the toolbar, not the drawer, so it returns before the drawer is
        // closed.
        if (id == R.id.feed_title) {
            showFeedSelector();
            return;
        }
        if (id == R.id.drawer_profile_header) {
            AccountStore.Session session = accountStore.getActiveSession();
            if (session != null) {
                ProfileActivity.open(this, session.getUserId());
            }
        } else if (id == R.id.navigation_feed) {
            showFeed();
        } else if (id == R.id.navigation_settings) {
            showSettings();
        } else if (id == R.id.navigation_photos) {
            showPhotos();
        } else if (id == R.id.navigation_friends) {
            showFriends();
        } else if (id == R.id.navigation_communities) {
            showCommunities();
        } else {
            // Messages, notifications, videos, audio and documents all land here.
            Toast.makeText(this, R.string.not_ready, Toast.LENGTH_SHORT).show();
        }
        // The drawer closes after every drawer choice, the profile header included.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        // Shut down before super so the client stops before the activity's views are torn down.
        apiClient.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_GLOBAL_FEED, globalFeed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then lets FriendsFragment consume it, then returns any of
        // the four secondary screens to the feed; only the feed and login reach the default, which
        // finishes the activity since no fragment goes on the back stack.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Only if the fragment reports that it handled the press does the activity stop here.
        if (current instanceof FriendsFragment && ((FriendsFragment) current).handleBackPressed()) {
            return;
        }
        if (current instanceof SettingsFragment
                || current instanceof PhotoAlbumsFragment
                || current instanceof FriendsFragment
                || current instanceof CommunitiesFragment) {
            showFeed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLogoutConfirmed() {
        // The drawer header is reset to defaults so the next account does not see this one's name,
        // host or avatar.
        accountStore.signOut();
        drawerTitle.setText(R.string.app_name);
        drawerSubtitle.setText(R.string.instance_default_host);
        drawerAvatarUrl = null;
        // Clearing both URLs stops loadDrawerAvatar from skipping the same URL for the next
        // account.
        drawerAvatarBitmapUrl = null;
        drawerAvatarImage.setImageDrawable(null);
        drawerAvatarImage.setVisibility(View.GONE);
        showLogin();
    }

    private void showLogin() {
        toolbar.setVisibility(View.GONE);
        feedTitle.setVisibility(View.GONE);
        drawerLayout.closeDrawer(GravityCompat.START);
        // Locked closed so the drawer can't be swiped open on the login screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Zero matches no drawer item, so every item is deselected.
        setSelectedNavigation(0);
        replace(new LoginFragment());
    }

    private void showFeed() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            showLogin();
            return;
        }

        configureFeedShell();
        replace(FeedFragment.newInstance(globalFeed));
    }

    /**
     * The next four show methods follow the same steps as configureFeedShell with the feed title
     * hidden, and differ only in the selected item, toolbar title and fragment; keep them in step
     * when changing one.
     */
    private void showSettings() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            showLogin();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        feedTitle.setVisibility(View.GONE);
        drawerSubtitle.setText(displayHost(session.getInstance()));
        loadDrawerProfile(session);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setSelectedNavigation(R.id.navigation_settings);
        // Run after unlocking so the navigation icon matches the drawer state.
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
        }

        replace(new SettingsFragment());
    }

    private void showPhotos() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            showLogin();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        feedTitle.setVisibility(View.GONE);
        drawerSubtitle.setText(displayHost(session.getInstance()));
        loadDrawerProfile(session);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setSelectedNavigation(R.id.navigation_photos);
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.photos);
        }

        replace(new PhotoAlbumsFragment());
    }

    private void showFriends() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            showLogin();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        feedTitle.setVisibility(View.GONE);
        drawerSubtitle.setText(displayHost(session.getInstance()));
        loadDrawerProfile(session);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setSelectedNavigation(R.id.navigation_friends);
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.friends);
        }

        replace(new FriendsFragment());
    }

    private void showCommunities() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            showLogin();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        feedTitle.setVisibility(View.GONE);
        drawerSubtitle.setText(displayHost(session.getInstance()));
        loadDrawerProfile(session);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setSelectedNavigation(R.id.navigation_communities);
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.communities);
        }

        replace(new CommunitiesFragment());
    }

    /**
     * Sets up the toolbar and drawer for the feed without replacing the fragment, so onCreate can
     * reuse it for a restored screen.
     */
    private void configureFeedShell() {
        AccountStore.Session session = accountStore.getActiveSession();
        if (session == null) {
            // showLogin here also replaces the content with the login fragment.
            showLogin();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        feedTitle.setVisibility(View.VISIBLE);
        // The visible title comes from globalFeed, so it must be set before calling this.
        feedTitleText.setText(globalFeed ? R.string.feed_global : R.string.feed_personal);
        drawerSubtitle.setText(displayHost(session.getInstance()));
        loadDrawerProfile(session);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setSelectedNavigation(R.id.navigation_feed);
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            // Emptied because the clickable feed title view shows the feed name in its place.
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * After configureFeedShell, gives a restored settings, photos, friends or communities screen
     * its own title and drawer item, as its show method does. The feed needs nothing more.
     */
    private void configureRestoredScreen(Fragment current) {
        int navigationId;
        int title;
        if (current instanceof SettingsFragment) {
            navigationId = R.id.navigation_settings;
            title = R.string.settings;
        } else if (current instanceof PhotoAlbumsFragment) {
            navigationId = R.id.navigation_photos;
            title = R.string.photos;
        } else if (current instanceof FriendsFragment) {
            navigationId = R.id.navigation_friends;
            title = R.string.friends;
        } else if (current instanceof CommunitiesFragment) {
            navigationId = R.id.navigation_communities;
            title = R.string.communities;
        } else {
            return;
        }
        // Hides the feed selector that configureFeedShell just showed.
        feedTitle.setVisibility(View.GONE);
        setSelectedNavigation(navigationId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The arrow turns 180 degrees while the menu is open and turns back when it closes. Picking
     * the kind already shown does nothing; for example, on the personal feed, picking global gives
     * true against false, so globalFeed flips and showFeed loads a new FeedFragment.
     */
    private void showFeedSelector() {
        PopupMenu popupMenu = new PopupMenu(this, feedTitle);
        popupMenu.inflate(R.menu.feed_selector);
        feedTitleArrow.animate().rotation(180f).setDuration(200L).start();
        popupMenu.setOnMenuItemClickListener(item -> {
            // Any item other than the global one counts as the personal feed.
            boolean nextGlobalFeed = item.getItemId() == R.id.feed_selector_global;
            if (nextGlobalFeed != globalFeed) {
                globalFeed = nextGlobalFeed;
                showFeed();
            }
            return true;
        });
        popupMenu.setOnDismissListener(menu ->
                feedTitleArrow.animate().rotation(0f).setDuration(180L).start());
        popupMenu.show();
    }

    /**
     * Selects at most one of the five tracked items; an id that matches none, such as 0, clears
     * them all.
     */
    private void setSelectedNavigation(int selectedId) {
        feedNavigation.setSelected(selectedId == R.id.navigation_feed);
        settingsNavigation.setSelected(selectedId == R.id.navigation_settings);
        photosNavigation.setSelected(selectedId == R.id.navigation_photos);
        friendsNavigation.setSelected(selectedId == R.id.navigation_friends);
        communitiesNavigation.setSelected(selectedId == R.id.navigation_communities);
    }

    /**
     * Runs on every screen change: the title shows the loading text and the badge is cleared until
     * the user arrives, and a fallback avatar fills the slot if none is shown. On failure the
     * header stays as set here.
     */
    private void loadDrawerProfile(AccountStore.Session session) {
        drawerTitle.setText(R.string.loading);
        VerifiedBadge.apply(drawerTitle, false, Color.WHITE);
        if (!hasDrawerAvatar()) {
            showDrawerAvatarFallback();
        }

        apiClient.loadCurrentUser(
                session.getInstance(),
                session.getAccessToken(),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject user) {
                        // First and last name joined by a space and trimmed, so "Ann" with an
                        // empty last name gives "Ann", and two empty names give "", which keeps
                        // the loading text.
                        String name = (user.optString("first_name", "")
                                + " "
                                + user.optString("last_name", "")).trim();
                        if (!TextUtils.isEmpty(name)) {
                            drawerTitle.setText(OpenVkEmoji.apply(MainActivity.this, name));
                        }
                        // optInt reads a boolean as 0 and optBoolean reads 1 as false, so both
                        // checks are needed to accept either form.
                        VerifiedBadge.apply(drawerTitle, user.optInt("verified") == 1
                                || user.optBoolean("verified"), Color.WHITE);

                        // Relative photo paths are resolved against the session's instance; an
                        // empty result keeps the present avatar or shows the fallback.
                        String photoUrl = resolvePhotoUrl(
                                session.getInstance(),
                                user.optString("photo_200", ""));
                        if (!TextUtils.isEmpty(photoUrl)) {
                            loadDrawerAvatar(photoUrl);
                        } else if (!hasDrawerAvatar()) {
                            showDrawerAvatarFallback();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                    }
                });
    }

    private void loadDrawerAvatar(String photoUrl) {
        if (TextUtils.equals(photoUrl, drawerAvatarBitmapUrl) && hasDrawerAvatar()) {
            return;
        }

        // Recorded before the request so callbacks can compare against it.
        drawerAvatarUrl = photoUrl;
        // Cancels a pending load for the previous URL on this view.
        ImageRequests.cancel(drawerAvatarImage);

        // A cached bitmap is shown at once with no request.
        Bitmap cached = apiClient.getCachedBitmap(photoUrl);
        if (cached != null) {
            showDrawerAvatar(photoUrl, cached);
            return;
        }

        // Results for an avatar URL that has since been replaced are ignored.
        ImageRequests.track(drawerAvatarImage, apiClient.loadBitmap(photoUrl, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (TextUtils.equals(photoUrl, drawerAvatarUrl)) {
                    showDrawerAvatar(photoUrl, bitmap);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                // A failure shows the fallback only when nothing is on screen, so an earlier
                // avatar is kept.
                if (TextUtils.equals(photoUrl, drawerAvatarUrl) && !hasDrawerAvatar()) {
                    showDrawerAvatarFallback();
                }
            }
        }));
    }

    /**
     * Also true while the fallback image is shown.
     */
    private boolean hasDrawerAvatar() {
        return drawerAvatarImage.getVisibility() == View.VISIBLE
                && drawerAvatarImage.getDrawable() != null;
    }

    private void showDrawerAvatar(String photoUrl, Bitmap bitmap) {
        // Lets a later request for the same URL be skipped.
        drawerAvatarBitmapUrl = photoUrl;
        drawerAvatarPlaceholder.setVisibility(View.GONE);
        drawerAvatarImage.setImageDrawable(new CircleBitmapDrawable(bitmap));
        drawerAvatarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Does not set drawerAvatarBitmapUrl, so a real avatar URL still loads over the fallback.
     */
    private void showDrawerAvatarFallback() {
        drawerAvatarPlaceholder.setVisibility(View.GONE);
        drawerAvatarImage.setImageResource(R.drawable.camera_200);
        drawerAvatarImage.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        // Focus is cleared too, so the field does not keep the cursor after login.
        focused.clearFocus();
    }

    /**
     * commit is asynchronous: findFragmentById still returns the old fragment until the
     * transaction runs. Nothing is added to the back stack.
     */
    private void replace(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, fragment)
                .commit();
    }

    private static String displayHost(String instance) {
        String host = instance.replace("https://", "").replace("http://", "");
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    private static String firstLetter(String value) {
        if (TextUtils.isEmpty(value)) {
            return "M";
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Resolves photoUrl against the instance base through InstanceUrl.resolve.
     */
    private static String resolvePhotoUrl(String instance, String photoUrl) {
        return InstanceUrl.resolve(instance, photoUrl);
    }
}
