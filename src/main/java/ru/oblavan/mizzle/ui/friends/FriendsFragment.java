/*
 * Shows the active account's friends in swipeable tabs (all, online and incoming requests) and a
 * search mode that puts matching friends above people found by a remote user search. Data starts
 * in a cache (a static in-memory copy or JSON in SharedPreferences), then paged network loads
 * collect into pending maps, replace allFriends and requests, write the cache back and call
 * render, which rebuilds every page's rows and its section index. A generation counter per load
 * chain and per search makes late callbacks from superseded or destroyed views drop their results.
 * While the ViewPager is dragged or settling, tab and render updates are deferred and replayed
 * once it is idle. Request and search-row actions change item state at once, refresh the affected
 * rows, and then reload or roll back when the API answers.
 */
package ru.oblavan.mizzle.ui.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;

/**
 * Acts as the listener for every FriendsAdapter it creates, so clicks, accepts, hides and search
 * actions from any page or from the search list all come back to this fragment.
 */
public final class FriendsFragment extends Fragment implements FriendsAdapter.Listener {
    private static final String CACHE_PREFS = "friends_cache";
    private static final String UI_PREFS = "friends_ui";
    /**
     * Used as the per-call count for friend pages, request pages and the single search call.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * Caps a load chain at this many calls (page indexes 0 to 499), even if the server keeps
     * reporting a larger total.
     */
    private static final int MAX_INTERNAL_PAGES = 500;
    /**
     * Number of leading entries of allFriends that go into the Important section of the All tab.
     */
    private static final int IMPORTANT_COUNT = 5;
    /**
     * Debounce delay between the last keystroke and the remote search; an IME search action skips
     * it.
     */
    private static final long SEARCH_DELAY_MILLIS = 450L;
    /**
     * Tab indexes double as ViewPager positions and indexes into pages; TAB_REQUESTS exists only
     * while the third tab is shown.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_ONLINE = 1;
    private static final int TAB_REQUESTS = 2;
    /**
     * Static, so the copy outlives the fragment within the process; memoryKey tells restoreCache
     * which account the lists belong to.
     */
    private static String memoryKey;
    private static List<FriendItem> memoryFriends;
    private static List<FriendItem> memoryRequests;

    /**
     * Main-looper handler for the debounced search and the section popup hide; onDestroyView
     * removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Collects one load chain keyed by profile id: insertion order keeps server order, and an id
     * repeated across pages replaces its value without growing the size that is compared against
     * the server count.
     */
    private final Map<Long, FriendItem> pendingFriends = new LinkedHashMap<>();
    private final Map<Long, FriendItem> pendingRequests = new LinkedHashMap<>();
    /**
     * Kept in server order, not sorted, because buildFriendRows takes the Important section from
     * its first entries.
     */
    private final List<FriendItem> allFriends = new ArrayList<>();
    /**
     * Never holds a request whose id is in the hidden set; every path that fills it filters first.
     */
    private final List<FriendRequestItem> requests = new ArrayList<>();
    /**
     * Results of the latest remote search, with the user's own profile left out.
     */
    private final List<FriendItem> searchResults = new ArrayList<>();

    private AccountStore.Session session;
    private OpenVkApiClient apiClient;
    private FriendsAdapter adapter;
    private String accountKey;
    /**
     * Hex form of accountKey's hash, appended to every SharedPreferences key so each account keeps
     * separate cache, hidden-request and hide-deleted entries.
     */
    private String cacheSuffix;

    private SwipeRefreshLayout refresh;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private TabLayout tabs;
    private ViewPager pager;
    private FriendsFastScroller fastIndex;
    private ProgressBar progress;
    private TextView empty;
    private TextView sectionPopup;
    private View searchBar;
    private EditText searchField;
    private ImageButton searchBack;
    private ImageButton searchClear;
    private MenuItem searchItem;
    private MenuItem hideDeletedItem;
    private FriendsPage[] pages;
    private FriendsPagerAdapter pageAdapter;

    /**
     * Raised by each loadAll and by onDestroyView; each page callback compares the value it
     * captured and does nothing if it differs.
     */
    private int generation;
    private int searchGeneration;
    private boolean friendsLoading;
    private boolean requestsLoading;
    private boolean friendsFailed;
    private boolean requestsFailed;
    private boolean searchMode;
    private boolean searchLoading;
    private boolean hideDeleted;
    /**
     * Set while tabs are added, removed or the pager is moved from code, so the tab listener does
     * not push a second setCurrentItem.
     */
    private boolean updatingTabs;
    /**
     * Deferred-work flags set by updateTabs and render while the pager is moving, consumed in
     * onPageScrollStateChanged when it returns to idle.
     */
    private boolean tabsUpdatePending;
    private boolean renderPending;
    private boolean renderPendingScrollToTop;
    private int selectedTab = TAB_ALL;
    /**
     * Mirrors the ViewPager scroll state; anything other than idle makes updateTabs and render
     * defer outside search mode.
     */
    private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Always the trimmed text of the search field, never null.
     */
    private String query = "";
    private Runnable pendingSearch;

    /**
     * Fades the section popup out over 120 ms and then removes it from layout; both null checks
     * matter because the view can be destroyed before the runnable or the fade ends.
     */
    private final Runnable hideSectionPopup = new Runnable() {
        @Override
        public void run() {
            if (sectionPopup == null) {
                return;
            }
            ViewCompat.animate(sectionPopup)
                    .alpha(0f)
                    .setDuration(120L)
                    .withEndAction(() -> {
                        if (sectionPopup != null) {
                            sectionPopup.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the search and hide-deleted items inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // The layout holds the tabs, the pager, a separate swipe-refresh list for search, the fast
        // index, the progress bar, the empty text and the search bar.
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new AccountStore(requireContext()).getActiveSession();
        // Without a session the method stops here and leaves every view field null; the null
        // guards in render, updateTabs and the callbacks then make those methods do nothing.
        if (session == null) {
            return;
        }
        // Instance and user id together, so the same user id on two instances gets its own cache.
        accountKey = session.getInstance() + "#" + session.getUserId();
        cacheSuffix = Integer.toHexString(accountKey.hashCode());
        // The hide-deleted toggle is stored per account under the same suffix and read before the
        // first render.
        hideDeleted = requireContext()
                .getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
                .getBoolean("hide_deleted_" + cacheSuffix, false);
        apiClient = new OpenVkApiClient(requireContext());

        refresh = view.findViewById(R.id.friends_refresh);
        list = view.findViewById(R.id.friends_list);
        tabs = view.findViewById(R.id.friends_tabs);
        pager = view.findViewById(R.id.friends_pager);
        fastIndex = view.findViewById(R.id.friends_fast_index);
        progress = view.findViewById(R.id.friends_progress);
        empty = view.findViewById(R.id.friends_empty);
        sectionPopup = view.findViewById(R.id.friends_section_popup);
        searchBar = view.findViewById(R.id.friends_search_bar);
        searchField = view.findViewById(R.id.friends_search_field);
        searchBack = view.findViewById(R.id.friends_search_back);
        searchClear = view.findViewById(R.id.friends_search_clear);
        layoutManager = new LinearLayoutManager(requireContext());
        list.setLayoutManager(layoutManager);
        // This adapter feeds only the flat search list; each tab page creates its own adapter in
        // FriendsPage.
        adapter = new FriendsAdapter(apiClient, this);
        list.setAdapter(adapter);

        LayoutInflater pagerInflater = LayoutInflater.from(requireContext());
        // All three pages are built up front, even when the requests tab is hidden; the pager
        // adapter only exposes the first two or three.
        pages = new FriendsPage[3];
        for (int index = 0; index < pages.length; index++) {
            FriendsPage page = new FriendsPage(apiClient, pagerInflater, pager, this);
            // Pulling to refresh on any page reloads both friends and requests.
            page.refresh.setOnRefreshListener(() -> loadAll(true));
            pages[index] = page;
        }
        pageAdapter = new FriendsPagerAdapter();
        pager.setAdapter(pageAdapter);
        pager.setOffscreenPageLimit(1);
        // Keeps the tab indicator in step with swipes; tab taps go the other way through the tab
        // listener below.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // selectedTab follows the pager here; the fast index is told about a page change
                // only when the position really changed, then reattached to the new page's list.
                int previousTab = selectedTab;
                selectedTab = position;
                if (fastIndex != null && previousTab != position) {
                    fastIndex.preparePageTransition();
                }
                attachFastIndex();
                updateFastIndex();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any movement hides the popup, progress and empty text, which belong to one page,
                // until the pager settles.
                pagerScrollState = state;
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    hidePagingOverlays();
                    return;
                }
                // On idle, deferred tab updates run before the deferred render so render sees the
                // final page count and selectedTab; with no pending render, only the overlays and
                // fast index are refreshed for the settled page.
                if (tabsUpdatePending) {
                    tabsUpdatePending = false;
                    updateTabs();
                }
                if (renderPending) {
                    boolean scrollToTop = renderPendingScrollToTop;
                    renderPending = false;
                    renderPendingScrollToTop = false;
                    render(scrollToTop);
                } else {
                    updateActivePageState();
                    attachFastIndex();
                    updateFastIndex();
                }
            }
        });
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Ignored while updatingTabs is set, because then the selection came from code
                // that already moves the pager.
                if (!updatingTabs && pager != null) {
                    pager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again scrolls that page to its top; positions outside
                // pages are ignored.
                FriendsPage page = pages != null && tab.getPosition() < pages.length
                        ? pages[tab.getPosition()]
                        : null;
                if (page != null) {
                    page.layoutManager.scrollToPositionWithOffset(0, 0);
                }
            }
        });
        searchBack.setOnClickListener(v -> leaveSearchMode());
        searchClear.setOnClickListener(v -> clearSearchField());
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Also fires for text set from code, such as clearSearchField and leaveSearchMode
                // setting an empty string.
                onSearchQueryChanged(sequence == null ? "" : sequence.toString());
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the IME search action and a hardware Enter key-down; other actions
            // return false so the field keeps its default behaviour.
            boolean imeSearch = actionId == EditorInfo.IME_ACTION_SEARCH;
            boolean enterSearch = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (!imeSearch && !enterSearch) {
                return false;
            }
            // The event is consumed either way, but a query under two characters starts no search;
            // a longer one runs with no debounce delay.
            if (query.length() >= 2) {
                scheduleSearch(query, true);
            }
            return true;
        });

        refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        refresh.setOnRefreshListener(() -> loadAll(true));
        // Cached data is restored and drawn first, then a network load starts without the pull
        // spinner, so the screen shows something before the API answers.
        restoreCache();
        updateTabs();
        render(false);
        loadAll(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.friends, menu);
        searchItem = menu.findItem(R.id.friends_action_search);
        hideDeletedItem = menu.findItem(R.id.friends_action_hide_deleted);
        // Applies the current search mode and hide-deleted state to the freshly inflated items.
        updateMenuMode();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.friends_action_search) {
            enterSearchMode();
            return true;
        }
        if (item.getItemId() == R.id.friends_action_hide_deleted) {
            // Flips and saves the per-account toggle, then recounts tab titles and redraws from
            // the top, since the visible rows change.
            hideDeleted = !hideDeleted;
            requireContext()
                    .getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("hide_deleted_" + cacheSuffix, hideDeleted)
                    .apply();
            updateMenuMode();
            updateTabs();
            render(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean handleBackPressed() {
        // Returns true only when it left search mode; outside search mode it returns false and
        // handles nothing.
        if (searchMode) {
            leaveSearchMode();
            return true;
        }
        return false;
    }

    /**
     * The static copy outlives this fragment instance and is used only for the same account key.
     * Any other account falls back to its own SharedPreferences entries. Hidden requests are
     * filtered again on restore because the hidden set may have changed since the cache was
     * written. The lists are emptied first, so a recreated view does not add the cache twice.
     */
    private void restoreCache() {
        allFriends.clear();
        requests.clear();
        if (accountKey.equals(memoryKey) && memoryFriends != null) {
            allFriends.addAll(memoryFriends);
            if (memoryRequests != null) {
                for (FriendItem request : memoryRequests) {
                    if (!isRequestHidden(request.id)) {
                        requests.add(new FriendRequestItem(request));
                    }
                }
            }
            return;
        }

        SharedPreferences preferences = requireContext()
                .getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        restoreFriends(preferences.getString("friends_" + cacheSuffix, null), allFriends);
        // Requests go to a temporary list first so hidden ids are dropped before being wrapped
        // into FriendRequestItem.
        List<FriendItem> cachedRequests = new ArrayList<>();
        restoreFriends(preferences.getString("requests_" + cacheSuffix, null), cachedRequests);
        for (FriendItem request : cachedRequests) {
            if (!isRequestHidden(request.id)) {
                requests.add(new FriendRequestItem(request));
            }
        }
    }

    private void restoreFriends(String json, List<FriendItem> target) {
        // A null or empty string adds nothing; malformed JSON stops parsing at the failing point
        // and keeps the items added before it.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                // Items for which fromJson returns null are skipped rather than added.
                FriendItem item = FriendItem.fromJson(array.optJSONObject(index), session.getInstance());
                if (item != null) {
                    target.add(item);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void loadAll(boolean forceRefresh) {
        // While either chain is running, a new call does not restart anything; a forced refresh
        // only turns the spinner on so the user sees the running load.
        if (friendsLoading || requestsLoading) {
            if (forceRefresh) {
                setRefreshIndicators(true);
            }
            return;
        }
        // Each loadAll gets a fresh generation and empty pending maps, so pages from an older
        // chain can never mix into this one.
        generation += 1;
        int currentGeneration = generation;
        pendingFriends.clear();
        pendingRequests.clear();
        friendsLoading = true;
        requestsLoading = true;
        friendsFailed = false;
        requestsFailed = false;
        if (forceRefresh) {
            setRefreshIndicators(true);
        }
        // Redraws at once so an empty page shows the progress bar instead of the empty text.
        render(false);
        // Friends and requests load in parallel; each chain requests its next page only from the
        // previous page's callback.
        loadFriendPage(0, currentGeneration);
        loadRequestPage(0, currentGeneration);
    }

    private void loadFriendPage(int page, int currentGeneration) {
        apiClient.loadFriends(
                session.getInstance(),
                session.getAccessToken(),
                session.getUserId(),
                page,
                PAGE_SIZE,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only the current chain's callbacks touch state; a stale generation or
                        // destroyed view drops the response.
                        if (!isCurrent(currentGeneration)) {
                            return;
                        }
                        JSONArray items = response.optJSONArray("items");
                        int count = items == null ? 0 : items.length();
                        for (int index = 0; index < count; index++) {
                            FriendItem item = FriendItem.fromJson(items.optJSONObject(index), session.getInstance());
                            if (item != null) {
                                pendingFriends.put(item.id, item);
                            }
                        }
                        // Falls back to the collected size, so a response without "count" ends the
                        // chain after this page.
                        int total = response.optInt("count", pendingFriends.size());
                        // Continues while the page was not empty, fewer unique ids than the total
                        // are collected and the cap is not reached. Example: total 1200 at 500 per
                        // page loads pages 0, 1 and 2 (500, 1000, 1200) and then stops.
                        if (count > 0 && pendingFriends.size() < total && page + 1 < MAX_INTERNAL_PAGES) {
                            loadFriendPage(page + 1, currentGeneration);
                            return;
                        }
                        // allFriends is replaced in one step only after the whole chain finishes,
                        // so renders during loading keep showing the old list.
                        friendsLoading = false;
                        allFriends.clear();
                        allFriends.addAll(pendingFriends.values());
                        persistCache();
                        render(false);
                        finishRefreshIfReady();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isCurrent(currentGeneration)) {
                            return;
                        }
                        friendsLoading = false;
                        // The old list stays as it is; friendsFailed switches the empty text to
                        // the error string and a snackbar offers a retry.
                        friendsFailed = true;
                        render(false);
                        finishRefreshIfReady();
                        showError(R.string.friends_load_error);
                    }
                }
        );
    }

    private void loadRequestPage(int page, int currentGeneration) {
        apiClient.loadFriendRequests(
                session.getInstance(),
                session.getAccessToken(),
                page,
                PAGE_SIZE,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isCurrent(currentGeneration)) {
                            return;
                        }
                        JSONArray items = response.optJSONArray("items");
                        int count = items == null ? 0 : items.length();
                        for (int index = 0; index < count; index++) {
                            FriendItem item = FriendItem.fromJson(items.optJSONObject(index), session.getInstance());
                            if (item != null) {
                                pendingRequests.put(item.id, item);
                            }
                        }
                        // Same paging rule as the friends chain, counted against the requests
                        // total.
                        int total = response.optInt("count", pendingRequests.size());
                        if (count > 0 && pendingRequests.size() < total && page + 1 < MAX_INTERNAL_PAGES) {
                            loadRequestPage(page + 1, currentGeneration);
                            return;
                        }
                        requestsLoading = false;
                        // Hidden requests are filtered here as they are copied out of the pending
                        // map.
                        requests.clear();
                        for (FriendItem item : pendingRequests.values()) {
                            if (!isRequestHidden(item.id)) {
                                requests.add(new FriendRequestItem(item));
                            }
                        }
                        persistCache();
                        render(false);
                        finishRefreshIfReady();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isCurrent(currentGeneration)) {
                            return;
                        }
                        requestsLoading = false;
                        // Request failures only mark the tab; unlike friend failures they show no
                        // snackbar.
                        requestsFailed = true;
                        render(false);
                        finishRefreshIfReady();
                    }
                }
        );
    }

    private boolean isCurrent(int currentGeneration) {
        // The adapter check makes callbacks arriving after onDestroyView, which nulls it, do
        // nothing.
        return currentGeneration == generation && isAdded() && adapter != null;
    }

    private void finishRefreshIfReady() {
        // Waits for both chains; the refresh null check also skips the final redraw when the view
        // is gone.
        if (!friendsLoading && !requestsLoading && refresh != null) {
            setRefreshIndicators(false);
            updateTabs();
            render(false);
        }
    }

    /**
     * Turning on marks the outer refresh and only the active page's spinner; turning off clears
     * every page, since the active page may have changed during the load.
     */
    private void setRefreshIndicators(boolean active) {
        if (refresh != null) {
            refresh.setRefreshing(active);
        }
        if (pages == null) {
            return;
        }
        if (!active) {
            for (FriendsPage page : pages) {
                page.refresh.setRefreshing(false);
            }
            return;
        }
        FriendsPage page = activePage();
        if (page != null) {
            page.refresh.setRefreshing(true);
        }
    }

    private void persistCache() {
        // Needs a Context for SharedPreferences, so nothing is written once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        JSONArray friends = new JSONArray();
        for (FriendItem item : allFriends) {
            friends.put(item.toJson());
        }
        JSONArray cachedRequests = new JSONArray();
        for (FriendRequestItem request : requests) {
            // Requests are stored as their profiles; restore wraps them again and reapplies the
            // hidden filter.
            cachedRequests.put(request.profile.toJson());
        }
        requireContext()
                .getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("friends_" + cacheSuffix, friends.toString())
                .putString("requests_" + cacheSuffix, cachedRequests.toString())
                .apply();
        // The in-memory copy is updated with every persist, so a recreated view of the same
        // account can restore without parsing JSON.
        memoryKey = accountKey;
        memoryFriends = new ArrayList<>(allFriends);
        memoryRequests = new ArrayList<>();
        for (FriendRequestItem request : requests) {
            memoryRequests.add(request.profile);
        }
    }

    private void updateTabs() {
        // No-op before the view is built or after it is destroyed.
        if (tabs == null || pageAdapter == null) {
            return;
        }
        // Adding or removing tabs while the pager moves is postponed until it is idle; search mode
        // hides the pager, so it does not defer.
        if (!searchMode && pagerScrollState != ViewPager.SCROLL_STATE_IDLE) {
            tabsUpdatePending = true;
            return;
        }

        int friendCount = 0;
        int onlineCount = 0;
        for (FriendItem friend : allFriends) {
            // Counts only friends the hide-deleted toggle lets through, so the titles match the
            // rows the tabs show.
            if (!isVisibleFriend(friend)) {
                continue;
            }
            friendCount++;
            if (friend.online) {
                onlineCount++;
            }
        }
        // The requests tab stays while it is selected, even when empty; removeRequest moves
        // selectedTab to All once the last request goes, so the next update drops the tab.
        boolean showRequests = !requests.isEmpty() || selectedTab == TAB_REQUESTS;
        if (!showRequests && selectedTab == TAB_REQUESTS) {
            selectedTab = TAB_ALL;
        }

        String allTitle = friendCount(friendCount);
        String onlineTitle = getString(R.string.friends_tab_online, onlineCount);
        String requestTitle = requestCount(requests.size());
        // The first call creates the tabs; later calls only retitle them or add and remove the
        // third one.
        if (tabs.getTabCount() == 0) {
            updatingTabs = true;
            tabs.addTab(tabs.newTab().setText(allTitle));
            tabs.addTab(tabs.newTab().setText(onlineTitle));
            if (showRequests) {
                tabs.addTab(tabs.newTab().setText(requestTitle));
            }
            updatingTabs = false;
        }
        tabs.getTabAt(TAB_ALL).setText(allTitle);
        tabs.getTabAt(TAB_ONLINE).setText(onlineTitle);
        boolean hasRequestTab = tabs.getTabCount() >= 3;
        if (showRequests && !hasRequestTab) {
            updatingTabs = true;
            tabs.addTab(tabs.newTab().setText(requestTitle));
            updatingTabs = false;
        } else if (!showRequests && hasRequestTab) {
            // Moves the pager off the requests page before the tab is removed, so the current item
            // never points at a missing page.
            if (pager.getCurrentItem() >= TAB_REQUESTS) {
                pager.setCurrentItem(TAB_ALL, false);
            }
            updatingTabs = true;
            tabs.removeTab(tabs.getTabAt(TAB_REQUESTS));
            updatingTabs = false;
        } else if (showRequests) {
            tabs.getTabAt(TAB_REQUESTS).setText(requestTitle);
        }
        // The pager gets two or three pages to match the tabs.
        pageAdapter.setPageCount(showRequests ? 3 : 2);

        // Clamps selectedTab to the existing tabs and moves the pager to it if they differ.
        int desiredTab = selectedTab;
        if (desiredTab < 0 || desiredTab >= tabs.getTabCount()) {
            desiredTab = TAB_ALL;
        }
        selectedTab = desiredTab;
        int activePosition = pager.getCurrentItem();
        if (activePosition != desiredTab) {
            updatingTabs = true;
            pager.setCurrentItem(desiredTab, false);
            updatingTabs = false;
        }
    }

    private String friendCount(int count) {
        // The count chooses one of three title strings through pluralResource.
        int resId = pluralResource(count, R.string.friends_tab_all_one, R.string.friends_tab_all_few,
                R.string.friends_tab_all_many);
        return getString(resId, count);
    }

    private String requestCount(int count) {
        int resId = pluralResource(count, R.string.friends_tab_requests_one, R.string.friends_tab_requests_few,
                R.string.friends_tab_requests_many);
        return getString(resId, count);
    }

    private static int pluralResource(int count, int one, int few, int many) {
        // Chooses among three plural forms from the last two digits. Examples: 1 and 21 give one;
        // 2 to 4 and 22 to 24 give few; 11 to 14, 0 and 5 to 20 give many. The absolute value
        // keeps a negative count in range.
        int lastTwo = Math.abs(count) % 100;
        int last = lastTwo % 10;
        if (last == 1 && lastTwo != 11) {
            return one;
        }
        if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) {
            return few;
        }
        return many;
    }

    private void render(boolean scrollToTop) {
        // Nothing to draw before the view is built or after it is destroyed.
        if (adapter == null || pages == null || pager == null) {
            return;
        }
        // During a swipe only the request is recorded; scrollToTop is OR-ed, so any deferred call
        // asking for it still scrolls when the deferred render runs.
        if (!searchMode && pagerScrollState != ViewPager.SCROLL_STATE_IDLE) {
            renderPending = true;
            renderPendingScrollToTop |= scrollToTop;
            return;
        }
        if (searchMode) {
            List<FriendsAdapter.Row> rows = new ArrayList<>();
            boolean showLoading = false;
            int emptyText = R.string.friends_search_prompt;
            // An empty query shows only the prompt; any non-empty query, even one character,
            // filters friends locally, while the remote search starts only at two characters.
            if (TextUtils.isEmpty(query)) {
                showLoading = false;
            } else {
                String normalizedQuery = query.toLowerCase(Locale.getDefault());
                List<FriendItem> localResults = new ArrayList<>();
                for (FriendItem friend : allFriends) {
                    // Local matching is a case-insensitive substring test on the name in the
                    // default locale, restricted to friends the hide-deleted toggle lets through.
                    if (isVisibleFriend(friend) && friend.name.toLowerCase(Locale.getDefault())
                            .contains(normalizedQuery)) {
                        localResults.add(friend);
                    }
                }
                if (!localResults.isEmpty()) {
                    rows.add(FriendsAdapter.Row.section(getString(R.string.friends_search_my_friends)));
                    for (FriendItem friend : localResults) {
                        rows.add(FriendsAdapter.Row.friend(friend));
                    }
                }
                // Remote results whose id is already listed as a local match are left out, so
                // nobody appears twice.
                Set<Long> existing = new HashSet<>();
                for (FriendItem friend : localResults) {
                    existing.add(friend.id);
                }
                List<FriendItem> globalResults = new ArrayList<>();
                for (FriendItem profile : searchResults) {
                    if (!existing.contains(profile.id)) {
                        globalResults.add(profile);
                    }
                }
                if (!globalResults.isEmpty()) {
                    rows.add(FriendsAdapter.Row.section(getString(R.string.friends_search_people)));
                    for (FriendItem profile : globalResults) {
                        rows.add(FriendsAdapter.Row.search(profile));
                    }
                }
                // The spinner shows only while a remote search is running and neither section has
                // rows; otherwise the empty text says nothing matched.
                showLoading = searchLoading && localResults.isEmpty() && globalResults.isEmpty();
                emptyText = R.string.friends_search_empty;
            }

            adapter.replaceAll(rows);
            // Search results go into the separate list inside the outer refresh layout, with tabs
            // and pager hidden.
            tabs.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            attachFastIndex();
            updateFastIndex();
            progress.setVisibility(showLoading && rows.isEmpty() ? View.VISIBLE : View.GONE);
            empty.setText(emptyText);
            empty.setVisibility(!showLoading && rows.isEmpty() ? View.VISIBLE : View.GONE);
            if (scrollToTop && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
            return;
        }

        pager.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.GONE);
        tabs.setVisibility(View.VISIBLE);
        // Every page is rebuilt on each render, not only the visible one, so a swipe lands on
        // current rows; each page's section map is cleared and refilled alongside.
        for (int tab = 0; tab < pages.length; tab++) {
            List<FriendsAdapter.Row> rows = new ArrayList<>();
            pages[tab].sections.clear();
            buildTabRows(tab, rows, pages[tab].sections);
            pages[tab].adapter.replaceAll(rows);
        }
        FriendsPage page = activePage();
        updateActivePageState();
        attachFastIndex();
        updateFastIndex();
        if (scrollToTop && page != null) {
            page.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private void buildTabRows(int tab, List<FriendsAdapter.Row> rows, Map<String, Integer> sections) {
        // The requests tab lists requests in their stored order, with no sections.
        if (tab == TAB_REQUESTS) {
            for (FriendRequestItem request : requests) {
                rows.add(FriendsAdapter.Row.request(request));
            }
            return;
        }
        List<FriendItem> source = new ArrayList<>();
        for (FriendItem item : allFriends) {
            if (!isVisibleFriend(item)) {
                continue;
            }
            // The online tab is the all tab narrowed to friends marked online.
            if (tab == TAB_ONLINE && !item.online) {
                continue;
            }
            source.add(item);
        }
        // Only the All tab gets the Important section.
        buildFriendRows(rows, source, tab == TAB_ALL, sections);
    }

    private FriendsPage activePage() {
        if (pages == null || pager == null) {
            return null;
        }
        // Follows the pager's current item, which can briefly differ from selectedTab during
        // updates.
        int position = pager.getCurrentItem();
        if (position < 0 || position >= pages.length) {
            return null;
        }
        return pages[position];
    }

    private void updateActivePageState() {
        // The overlays belong to tab mode; search mode sets them in render.
        if (searchMode || progress == null || empty == null) {
            return;
        }
        FriendsPage page = activePage();
        if (page == null) {
            return;
        }
        boolean requestsTab = selectedTab == TAB_REQUESTS;
        boolean activeLoading = requestsTab ? requestsLoading : friendsLoading;
        int emptyText;
        if (requestsTab) {
            emptyText = requestsFailed ? R.string.friends_load_error : R.string.friends_requests_empty;
        } else {
            emptyText = friendsFailed ? R.string.friends_load_error : R.string.friends_empty;
        }
        // Progress shows only while the tab's own load runs and its page has no rows; a non-empty
        // page keeps showing cached rows instead.
        boolean activeEmpty = page.adapter.getItemCount() == 0;
        progress.setVisibility(activeLoading && activeEmpty ? View.VISIBLE : View.GONE);
        empty.setText(emptyText);
        empty.setVisibility(!activeLoading && activeEmpty ? View.VISIBLE : View.GONE);
    }

    private void hidePagingOverlays() {
        if (sectionPopup != null) {
            sectionPopup.setVisibility(View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (empty != null) {
            empty.setVisibility(View.GONE);
        }
    }

    private void attachFastIndex() {
        // In search mode the index is tied to the search list; in tab mode to the active page's
        // list.
        if (fastIndex == null) {
            return;
        }
        if (searchMode) {
            fastIndex.attach(list, layoutManager, this::showSectionPopup);
            return;
        }
        FriendsPage page = activePage();
        if (page != null) {
            fastIndex.attach(page.list, page.layoutManager, this::showSectionPopup);
        }
    }

    private void buildFriendRows(List<FriendsAdapter.Row> rows, List<FriendItem> source, boolean includeImportant,
            Map<String, Integer> sections) {
        // An empty source adds no rows, so the page stays empty and the empty text can show.
        if (source.isEmpty()) {
            return;
        }
        List<FriendItem> important = new ArrayList<>();
        List<FriendItem> alphabet = new ArrayList<>(source);
        if (includeImportant) {
            // Important entries are the first IMPORTANT_COUNT friends of allFriends in server
            // order that also pass this tab's filter. Example: a source of 3 puts all 3 in
            // Important and leaves the alphabetical part empty.
            for (FriendItem item : allFriends) {
                if (!containsById(source, item.id)) {
                    continue;
                }
                important.add(item);
                if (important.size() == Math.min(IMPORTANT_COUNT, source.size())) {
                    break;
                }
            }
            // The important entries are the same instances held in source, so they are removed
            // from the alphabetical part.
            alphabet.removeAll(important);
            if (!important.isEmpty()) {
                rows.add(FriendsAdapter.Row.section(getString(R.string.friends_important)));
                for (FriendItem item : important) {
                    rows.add(FriendsAdapter.Row.friend(item));
                }
            }
        }
        Collator collator = Collator.getInstance(Locale.getDefault());
        // Primary strength compares base letters only, so case and accent differences do not
        // change the order.
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(alphabet, new Comparator<FriendItem>() {
            @Override
            public int compare(FriendItem left, FriendItem right) {
                return collator.compare(left.sortName(false), right.sortName(false));
            }
        });
        String lastSection = null;
        for (FriendItem item : alphabet) {
            String section = item.section(false);
            if (!section.equals(lastSection)) {
                // Maps each section header text to its row index, which is what the fast index
                // jumps to.
                sections.put(section, rows.size());
                rows.add(FriendsAdapter.Row.section(section));
                lastSection = section;
            }
            rows.add(FriendsAdapter.Row.friend(item));
        }
    }

    private static boolean containsById(List<FriendItem> items, long profileId) {
        for (FriendItem item : items) {
            if (item.id == profileId) {
                return true;
            }
        }
        return false;
    }

    private boolean isVisibleFriend(FriendItem item) {
        // Deactivated profiles are dropped only when the hide-deleted toggle is on.
        return !hideDeleted || !item.deactivated;
    }

    private void updateFastIndex() {
        if (fastIndex == null) {
            return;
        }
        Map<String, Integer> sections = searchMode
                ? Collections.<String, Integer>emptyMap()
                : activePage() != null
                        ? activePage().sections
                        : Collections.<String, Integer>emptyMap();
        // The index is offered only in tab mode, outside the requests tab and when there are at
        // least two sections; otherwise it gets an empty map.
        boolean enabled = !searchMode && selectedTab != TAB_REQUESTS && sections.size() > 1;
        fastIndex.setSections(enabled ? sections : Collections.<String, Integer>emptyMap());
    }

    private void showSectionPopup(String section) {
        // Cancels any pending hide and running fade, so repeated calls keep the popup fully
        // visible until 500 ms after the last one.
        handler.removeCallbacks(hideSectionPopup);
        sectionPopup.animate().cancel();
        sectionPopup.setText(section);
        sectionPopup.setAlpha(1f);
        sectionPopup.setVisibility(View.VISIBLE);
        handler.postDelayed(hideSectionPopup, 500L);
    }

    private void enterSearchMode() {
        // Starts from an empty query and bumps searchGeneration so a response to an earlier search
        // is ignored.
        searchMode = true;
        query = "";
        searchResults.clear();
        searchLoading = false;
        searchGeneration += 1;
        cancelPendingSearch();
        setActivityTitle(R.string.friends_search_title);
        // Pull-to-refresh is disabled while the search list reuses the outer refresh layout.
        refresh.setEnabled(false);
        refreshMenu();
        render(true);
        if (searchBar != null) {
            searchBar.setVisibility(View.VISIBLE);
        }
        if (searchField != null) {
            searchField.requestFocus();
            // The keyboard is requested on a later frame, after the field has taken focus.
            searchField.post(() -> {
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    private void leaveSearchMode() {
        if (!searchMode) {
            return;
        }
        // searchMode is cleared before the field is emptied below, so the text listener that fires
        // then only updates the clear button and does not start a search.
        searchMode = false;
        searchGeneration += 1;
        cancelPendingSearch();
        query = "";
        searchResults.clear();
        searchLoading = false;
        setActivityTitle(R.string.friends);
        // Pull-to-refresh is enabled again when leaving search.
        refresh.setEnabled(true);
        if (searchField != null) {
            searchField.setText("");
            searchField.clearFocus();
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
        if (searchBar != null) {
            searchBar.setVisibility(View.GONE);
        }
        refreshMenu();
        render(true);
    }

    private void refreshMenu() {
        // Invalidating makes the menu inflate again, and onCreateOptionsMenu reapplies the mode to
        // the new items.
        updateMenuMode();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private void updateMenuMode() {
        if (searchItem != null) {
            searchItem.setVisible(!searchMode);
        }
        if (hideDeletedItem != null) {
            hideDeletedItem.setVisible(!searchMode);
            hideDeletedItem.setChecked(hideDeleted);
            // The title is colored with a span over its whole text.
            SpannableString title = new SpannableString(getString(R.string.friends_hide_deleted));
            title.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.mizzle_text_primary)),
                    0,
                    title.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            hideDeletedItem.setTitle(title);
        }
    }

    private void cancelPendingSearch() {
        // Removes a debounced search that has not run yet; a request already sent is handled by
        // the generation check instead.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }

    private void clearSearchField() {
        if (searchField != null) {
            searchField.setText("");
        }
    }

    private void onSearchQueryChanged(String rawQuery) {
        // A null clear button means the view is gone, so nothing is updated.
        if (searchClear == null) {
            return;
        }
        boolean hasText = !TextUtils.isEmpty(rawQuery);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        searchClear.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
        query = rawQuery == null ? "" : rawQuery.trim();
        if (!searchMode) {
            return;
        }
        cancelPendingSearch();
        // Old remote results are dropped right away so they never show against the new query.
        searchResults.clear();
        // Under two characters nothing is sent; the render shows only local matches.
        if (query.length() < 2) {
            searchLoading = false;
            render(true);
            return;
        }
        searchLoading = true;
        // Renders local matches at once, while the remote search waits for the debounce.
        render(true);
        scheduleSearch(query, false);
    }

    private void scheduleSearch(String searchQuery, boolean immediate) {
        cancelPendingSearch();
        // Each scheduled search captures a new generation, so only the newest one can apply its
        // response.
        searchGeneration += 1;
        int currentGeneration = searchGeneration;
        pendingSearch = () -> performSearch(searchQuery, currentGeneration);
        handler.postDelayed(pendingSearch, immediate ? 0L : SEARCH_DELAY_MILLIS);
    }

    private void performSearch(String searchQuery, int currentGeneration) {
        // Only the first page of PAGE_SIZE results is requested.
        apiClient.searchUsers(
                session.getInstance(),
                session.getAccessToken(),
                searchQuery,
                0,
                PAGE_SIZE,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Drops the response if the fragment is detached, a newer search was
                        // scheduled or search mode was left.
                        if (!isAdded() || currentGeneration != searchGeneration || !searchMode) {
                            return;
                        }
                        searchLoading = false;
                        searchResults.clear();
                        JSONArray items = response.optJSONArray("items");
                        if (items != null) {
                            for (int index = 0; index < items.length(); index++) {
                                FriendItem item = FriendItem.fromJson(items.optJSONObject(index), session.getInstance());
                                // The user's own profile is kept out of the results.
                                if (item != null && item.id != session.getUserId()) {
                                    searchResults.add(item);
                                }
                            }
                        }
                        render(false);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded() || currentGeneration != searchGeneration || !searchMode) {
                            return;
                        }
                        searchLoading = false;
                        searchResults.clear();
                        render(false);
                        showError(R.string.friends_search_error);
                    }
                }
        );
    }

    @Override
    public void onFriendClick(FriendItem item) {
        ProfileActivity.open(requireContext(), item.id);
    }

    @Override
    public void onRequestAccept(FriendRequestItem item) {
        // The busy flag blocks a second accept on the same row until the first call answers;
        // refreshing the row lets the adapter show that state.
        if (item.busy) {
            return;
        }
        item.busy = true;
        refreshPageAdapters(item.profile.id);
        apiClient.setFriendRequest(
                session.getInstance(),
                session.getAccessToken(),
                item.profile.id,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        if (!isAdded()) {
                            return;
                        }
                        item.busy = false;
                        // On success the request leaves the list and friends and requests reload;
                        // if a load is already running, loadAll leaves it running.
                        removeRequest(item.profile.id);
                        showMessage(R.string.friends_request_accepted);
                        loadAll(false);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the row returns to normal and an error with a retry action is
                        // shown.
                        item.busy = false;
                        refreshPageAdapters(item.profile.id);
                        showError(R.string.friends_request_error);
                    }
                }
        );
    }

    @Override
    public void onRequestHide(FriendRequestItem item) {
        // The hidden id is saved before removal, so later loads and cache restores keep filtering
        // this request out.
        setRequestHidden(item.profile.id, true);
        removeRequest(item.profile.id);
        Snackbar.make(requireView(), R.string.friends_request_hidden, Snackbar.LENGTH_LONG)
                .setAction(R.string.cancel, v -> {
                    setRequestHidden(item.profile.id, false);
                    requests.add(0, item);
                    persistCache();
                    updateTabs();
                    render(false);
                })
                .show();
    }

    private void removeRequest(long profileId) {
        // Iterates backwards so removing an entry does not skip the next one; every entry with the
        // id is removed.
        for (int index = requests.size() - 1; index >= 0; index--) {
            if (requests.get(index).profile.id == profileId) {
                requests.remove(index);
            }
        }
        // Moves off the requests tab once it is empty, so updateTabs can remove it.
        if (requests.isEmpty() && selectedTab == TAB_REQUESTS) {
            selectedTab = TAB_ALL;
        }
        persistCache();
        updateTabs();
        render(false);
    }

    private void refreshPageAdapters(long profileId) {
        // The same profile may appear on several pages and in the search list, so every adapter is
        // told to refresh its row.
        if (pages != null) {
            for (FriendsPage page : pages) {
                page.adapter.refresh(profileId);
            }
        }
        if (adapter != null) {
            adapter.refresh(profileId);
        }
    }

    @Override
    public void onSearchAction(FriendItem item) {
        // The previous status is kept for rollback; 1 is set to 3 and any other value to 2 before
        // the call.
        int previousStatus = item.friendStatus;
        item.friendStatus = previousStatus == 1 ? 3 : 2;
        refreshPageAdapters(item.id);
        apiClient.setFriendRequest(
                session.getInstance(),
                session.getAccessToken(),
                item.id,
                new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        if (!isAdded()) {
                            return;
                        }
                        // A result of 2 sets status 3, anything else 2; status 3 shows the
                        // accepted message and reloads the lists.
                        item.friendStatus = result != null && result == 2 ? 3 : 2;
                        refreshPageAdapters(item.id);
                        showMessage(item.friendStatus == 3
                                ? R.string.friends_request_accepted
                                : R.string.friends_request_sent);
                        if (item.friendStatus == 3) {
                            loadAll(false);
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the status goes back to its value from before the call.
                        item.friendStatus = previousStatus;
                        refreshPageAdapters(item.id);
                        showError(R.string.friends_request_error);
                    }
                }
        );
    }

    private boolean isRequestHidden(long profileId) {
        // Ids are stored as strings in the per-account set, which is read again from
        // SharedPreferences on each call.
        return hiddenRequestIds().contains(String.valueOf(profileId));
    }

    private void setRequestHidden(long profileId, boolean hidden) {
        // Edits a copy rather than the set returned by SharedPreferences, then stores the copy.
        Set<String> ids = new HashSet<>(hiddenRequestIds());
        if (hidden) {
            ids.add(String.valueOf(profileId));
        } else {
            ids.remove(String.valueOf(profileId));
        }
        requireContext()
                .getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet("hidden_" + cacheSuffix, ids)
                .apply();
    }

    private Set<String> hiddenRequestIds() {
        Set<String> ids = requireContext()
                .getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
                .getStringSet("hidden_" + cacheSuffix, Collections.<String>emptySet());
        // Falls back to an empty set if the stored value is null.
        return ids == null ? Collections.<String>emptySet() : ids;
    }

    private void showError(int messageRes) {
        // Skipped once the fragment is detached or its view is gone; the action retries a forced
        // reload.
        if (isAdded() && getView() != null) {
            Snackbar.make(requireView(), messageRes, Snackbar.LENGTH_LONG)
                    .setAction(R.string.refresh, v -> loadAll(true))
                    .show();
        }
    }

    private void showMessage(int messageRes) {
        if (isAdded() && getView() != null) {
            Snackbar.make(requireView(), messageRes, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void setActivityTitle(int title) {
        // Only applies when the host is an AppCompatActivity with a support action bar.
        if (getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onDestroyView() {
        // Bumping both generations makes in-flight load and search callbacks discard their
        // results, so those loads end here and a new view can start its own. Removing all handler
        // callbacks drops a scheduled search and the popup hide.
        generation += 1;
        searchGeneration += 1;
        friendsLoading = false;
        requestsLoading = false;
        handler.removeCallbacksAndMessages(null);
        if (list != null) {
            list.animate().cancel();
        }
        // Search ends with the view, so a new view starts on the tabs.
        if (searchMode) {
            searchMode = false;
            setActivityTitle(R.string.friends);
        }
        // The client is shut down with the view; onViewCreated creates a new one.
        if (apiClient != null) {
            apiClient.shutdown();
        }
        // Clearing the view references makes the null guards in render, updateTabs and the
        // callbacks treat the fragment as having no view.
        adapter = null;
        refresh = null;
        list = null;
        layoutManager = null;
        tabs = null;
        pager = null;
        pageAdapter = null;
        pages = null;
        // Detached before the reference is dropped so it stops following a list that is going
        // away.
        if (fastIndex != null) {
            fastIndex.detach();
        }
        fastIndex = null;
        progress = null;
        empty = null;
        sectionPopup = null;
        searchBar = null;
        searchField = null;
        searchBack = null;
        searchClear = null;
        searchItem = null;
        hideDeletedItem = null;
        super.onDestroyView();
    }

    /**
     * One tab page: its own swipe-refresh, list and adapter, plus the section map that render
     * fills for the fast index.
     */
    private static final class FriendsPage {
        final View root;
        final SwipeRefreshLayout refresh;
        final RecyclerView list;
        final LinearLayoutManager layoutManager;
        final FriendsAdapter adapter;
        final Map<String, Integer> sections = new LinkedHashMap<>();

        FriendsPage(OpenVkApiClient apiClient, LayoutInflater inflater, ViewGroup parent,
                FriendsAdapter.Listener listener) {
            root = inflater.inflate(R.layout.fragment_friends_page, parent, false);
            refresh = root.findViewById(R.id.friends_page_refresh);
            list = root.findViewById(R.id.friends_page_list);
            layoutManager = new LinearLayoutManager(root.getContext());
            list.setLayoutManager(layoutManager);
            // Row changes do not change the list's own size, so the list skips a full relayout
            // when the adapter changes.
            list.setHasFixedSize(true);
            adapter = new FriendsAdapter(apiClient, listener);
            list.setAdapter(adapter);
            refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        }
    }

    /**
     * Serves the prebuilt page roots instead of inflating new views; the count starts at two and
     * grows to three only while the requests tab exists.
     */
    private final class FriendsPagerAdapter extends PagerAdapter {
        private int pageCount = 2;

        void setPageCount(int value) {
            // Clamped between 2 and the number of built pages. Example: with three pages, 3 stays
            // 3 and 1 becomes 2; an unchanged count skips the notify.
            int nextCount = Math.max(2, Math.min(pages.length, value));
            if (pageCount == nextCount) {
                return;
            }
            pageCount = nextCount;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same root is reused, so it is removed from any earlier parent before being added
            // again.
            View view = pages[position].root;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            for (int index = 0; index < pageCount; index++) {
                if (pages[index].root == object) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }
    }
}
