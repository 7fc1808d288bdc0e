/*
 * Shows the signed-in account's communities in three swipeable tabs: memberships, managed
 * communities and events. onViewCreated builds the three pages, connects the pager and the tabs in
 * both directions, and renders the in-memory or SharedPreferences cache at once. It then starts
 * two independent load chains: one for memberships, whose results are split into communities and
 * events by type, and one for admin communities. Each chain pages through results by offset into a
 * pending map and replaces the visible list only after its last page arrives. Generation counters
 * discard stale callbacks, and rendering and tab text updates wait while the pager is mid-swipe.
 */
package ru.oblavan.mizzle.ui.communities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.feed.CommunityActivity;
import ru.oblavan.mizzle.ui.friends.FriendsFastScroller;

public final class CommunitiesFragment extends Fragment {

    private static final String CACHE_PREFS = "communities_cache";
    private static final int PAGE_SIZE = 100;
    private static final int TAB_COMMUNITIES = 0;
    private static final int TAB_MANAGED = 1;
    private static final int TAB_EVENTS = 2;
    /**
     * A static copy of the last persisted lists, so it outlives view recreation; restoreCache uses
     * it instead of SharedPreferences only when memoryKey equals the current accountKey.
     */
    private static String memoryKey;
    private static List<Community> memoryCommunities;
    private static List<Community> memoryEvents;
    private static List<Community> memoryManaged;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Collects every page of the running load by community id. A repeated id overwrites the stored
     * value but keeps its first position, so the order of first arrival is kept.
     */
    private final Map<Long, Community> pendingMemberships = new LinkedHashMap<>();
    private final Map<Long, Community> pendingManaged = new LinkedHashMap<>();
    private final List<Community> communities = new ArrayList<>();
    private final List<Community> events = new ArrayList<>();
    private final List<Community> managed = new ArrayList<>();
    private final Runnable hideSectionPopup = this::hideSectionPopup;

    private AccountStore.Session session;
    private OpenVkApiClient apiClient;
    private String accountKey;
    private String cacheSuffix;
    private CommunityPage[] pages;
    private TabLayout tabs;
    private ViewPager pager;
    private FriendsFastScroller fastIndex;
    private TextView sectionPopup;
    private ProgressBar progress;
    private TextView empty;
    private int selectedTab;
    /**
     * While this is not idle, render and updateTabs only set the pending flags below. The flags
     * are replayed once the pager settles.
     */
    private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean renderPending;
    private boolean tabsPending;
    /**
     * The number of items received so far in the current chain, which is also the offset of the
     * next request.
     */
    private int membershipOffset;
    private int managedOffset;
    /**
     * Bumped on every fresh load and in onDestroyView; a callback whose captured generation no
     * longer matches is ignored.
     */
    private int membershipGeneration;
    private int managedGeneration;
    private boolean membershipLoading;
    private boolean managedLoading;
    private boolean membershipFailed;
    private boolean managedFailed;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_communities, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no active session every other field stays null, and onDestroyView checks fastIndex
        // and apiClient for null.
        session = new AccountStore(requireContext()).getActiveSession();
        if (session == null) {
            return;
        }

        // The instance and the user id together separate each account's cache; the hex hash of
        // that key becomes the suffix of the three preference keys.
        accountKey = session.getInstance() + "#" + session.getUserId();
        cacheSuffix = Integer.toHexString(accountKey.hashCode());
        apiClient = new OpenVkApiClient(requireContext());
        tabs = view.findViewById(R.id.communities_tabs);
        pager = view.findViewById(R.id.communities_pager);
        fastIndex = view.findViewById(R.id.communities_fast_index);
        fastIndex.setContentDescription(getString(R.string.communities_fast_scroll_control));
        sectionPopup = view.findViewById(R.id.communities_section_popup);
        progress = view.findViewById(R.id.communities_progress);
        empty = view.findViewById(R.id.communities_empty);

        LayoutInflater pageInflater = LayoutInflater.from(requireContext());
        // The pages share one API client. Pulling to refresh on tab 1 reloads the admin list,
        // while tabs 0 and 2 both reload memberships because both come from the same "groups"
        // request.
        pages = new CommunityPage[3];
        for (int index = 0; index < pages.length; index++) {
            final int tab = index;
            CommunityPage page = new CommunityPage(
                    apiClient,
                    pageInflater,
                    pager,
                    community -> CommunityActivity.open(requireContext(), community.id)
            );
            page.refresh.setOnRefreshListener(() -> reload(tab));
            pages[index] = page;
        }

        pager.setAdapter(new CommunitiesPagerAdapter());
        // A limit of 2 keeps all three prebuilt pages attached, so switching tabs never tears down
        // a list.
        pager.setOffscreenPageLimit(2);
        // This listener moves the tab indicator as the pager swipes, and the tab-selected listener
        // below drives the pager from taps, which keeps the two in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int previousTab = selectedTab;
                selectedTab = position;
                // preparePageTransition runs only on a real tab change; the fast index is then
                // reattached and refilled for the new page's list and sections.
                if (previousTab != position) {
                    fastIndex.preparePageTransition();
                }
                attachFastIndex();
                updateFastIndex();
                updateActivePageState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pagerScrollState = state;
                // Shared overlays are hidden during a drag or settle so they never sit over the
                // wrong page. On idle, deferred work is replayed, and render already reattaches
                // the fast index, so the else branch covers the case where render is skipped.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    hidePagingOverlays();
                    return;
                }
                if (tabsPending) {
                    tabsPending = false;
                    updateTabs();
                }
                if (renderPending) {
                    renderPending = false;
                    render();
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
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again scrolls its list back to the top.
                pages[tab.getPosition()].layoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
        // The tabs are added after the listeners are registered; updateTabs does nothing until
        // three tabs exist, so it has to run after these calls.
        tabs.addTab(tabs.newTab());
        tabs.addTab(tabs.newTab());
        tabs.addTab(tabs.newTab());

        // The cached lists are shown before either network chain starts, so the screen has content
        // while both loads run at the same time.
        restoreCache();
        updateTabs();
        render();
        loadMemberships(false);
        loadManaged(false);
    }

    private void restoreCache() {
        communities.clear();
        events.clear();
        managed.clear();
        // Memory is used only if it belongs to this account and has been filled once; otherwise
        // each list is rebuilt from its preference string.
        if (accountKey.equals(memoryKey) && memoryCommunities != null) {
            communities.addAll(memoryCommunities);
            if (memoryEvents != null) {
                events.addAll(memoryEvents);
            }
            if (memoryManaged != null) {
                managed.addAll(memoryManaged);
            }
            return;
        }
        SharedPreferences prefs = requireContext()
                .getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        restoreCommunities(prefs.getString("groups_" + cacheSuffix, null), communities);
        restoreCommunities(prefs.getString("events_" + cacheSuffix, null), events);
        restoreCommunities(prefs.getString("managed_" + cacheSuffix, null), managed);
    }

    /**
     * A null or empty string leaves the target untouched. Malformed JSON stops parsing at the
     * exception and keeps any items already added. Entries that fail to parse or have an id of 0
     * or less are skipped.
     */
    private void restoreCommunities(@Nullable String value, List<Community> target) {
        if (value == null || value.isEmpty()) {
            return;
        }
        try {
            JSONArray items = new JSONArray(value);
            for (int index = 0; index < items.length(); index++) {
                Community community = Community.fromJson(
                        items.optJSONObject(index),
                        session.getInstance()
                );
                if (community != null && community.id > 0L) {
                    target.add(community);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes all three lists whichever chain finished, so each save also stores the other chain's
     * current state. The memory copies are new lists, so later clear calls on the fields do not
     * change them.
     */
    private void persistCache() {
        if (!isAdded()) {
            return;
        }
        JSONArray groups = toJson(communities);
        JSONArray eventItems = toJson(events);
        JSONArray managedItems = toJson(managed);
        requireContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("groups_" + cacheSuffix, groups.toString())
                .putString("events_" + cacheSuffix, eventItems.toString())
                .putString("managed_" + cacheSuffix, managedItems.toString())
                .apply();
        memoryKey = accountKey;
        memoryCommunities = new ArrayList<>(communities);
        memoryEvents = new ArrayList<>(events);
        memoryManaged = new ArrayList<>(managed);
    }

    private static JSONArray toJson(List<Community> source) {
        JSONArray result = new JSONArray();
        for (Community community : source) {
            result.put(community.toJson());
        }
        return result;
    }

    private void reload(int tab) {
        if (tab == TAB_MANAGED) {
            loadManaged(false);
        } else {
            loadMemberships(false);
        }
    }

    /**
     * If a chain is already running this returns at once, and the spinner from that pull is
     * stopped when the running chain calls finishRefresh.
     */
    private void loadMemberships(boolean appending) {
        if (membershipLoading) {
            return;
        }
        // A fresh load bumps the generation, resets the offset and failure flag, and empties the
        // pending map; appending calls keep all of them.
        if (!appending) {
            membershipGeneration++;
            membershipOffset = 0;
            membershipFailed = false;
            pendingMemberships.clear();
        }
        // Captured per request so the callback can tell whether a newer load or onDestroyView has
        // replaced it.
        final int requestGeneration = membershipGeneration;
        final int requestOffset = membershipOffset;
        membershipLoading = true;
        updateActivePageState();
        apiClient.loadCommunities(
                session.getInstance(),
                session.getAccessToken(),
                session.getUserId(),
                requestOffset,
                PAGE_SIZE,
                "groups",
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isAdded() || requestGeneration != membershipGeneration) {
                            return;
                        }
                        List<Community> items = parse(response);
                        for (Community item : items) {
                            pendingMemberships.put(item.id, item);
                        }
                        // With PAGE_SIZE 100 and a count of 250, pages at offsets 0, 100 and 200
                        // bring the offset to 100, 200 and then 250, which stops the chain. A
                        // missing count defaults to the offset, which ends the chain after one
                        // page, and an empty page also ends it.
                        membershipOffset = requestOffset + items.size();
                        int total = response.optInt("count", membershipOffset);
                        // Cleared before the recursive call because loadMemberships returns at
                        // once while the flag is set.
                        membershipLoading = false;
                        if (!items.isEmpty() && membershipOffset < total) {
                            loadMemberships(true);
                            return;
                        }
                        // Only a completed chain replaces the lists: items of type "event" go to
                        // the events tab and everything else goes to communities.
                        communities.clear();
                        events.clear();
                        for (Community item : pendingMemberships.values()) {
                            if ("event".equals(item.type)) {
                                events.add(item);
                            } else {
                                communities.add(item);
                            }
                        }
                        persistCache();
                        updateTabs();
                        render();
                        finishRefresh(TAB_COMMUNITIES, TAB_EVENTS);
                        updateActivePageState();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded() || requestGeneration != membershipGeneration) {
                            return;
                        }
                        // On failure the visible lists keep their previous, possibly cached,
                        // content. The failed flag switches the empty-state text to the error
                        // message.
                        membershipLoading = false;
                        membershipFailed = true;
                        finishRefresh(TAB_COMMUNITIES, TAB_EVENTS);
                        showError();
                    }
                }
        );
    }

    /**
     * Mirrors loadMemberships with its own offset, generation and flags, using the "admin" filter
     * and filling only the managed list.
     */
    private void loadManaged(boolean appending) {
        if (managedLoading) {
            return;
        }
        if (!appending) {
            managedGeneration++;
            managedOffset = 0;
            managedFailed = false;
            pendingManaged.clear();
        }
        final int requestGeneration = managedGeneration;
        final int requestOffset = managedOffset;
        managedLoading = true;
        updateActivePageState();
        apiClient.loadCommunities(
                session.getInstance(),
                session.getAccessToken(),
                session.getUserId(),
                requestOffset,
                PAGE_SIZE,
                "admin",
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isAdded() || requestGeneration != managedGeneration) {
                            return;
                        }
                        List<Community> items = parse(response);
                        for (Community item : items) {
                            pendingManaged.put(item.id, item);
                        }
                        managedOffset = requestOffset + items.size();
                        int total = response.optInt("count", managedOffset);
                        managedLoading = false;
                        // Same paging rule as memberships: continue while the last page had items
                        // and the offset is still below count.
                        if (!items.isEmpty() && managedOffset < total) {
                            loadManaged(true);
                            return;
                        }
                        managed.clear();
                        managed.addAll(pendingManaged.values());
                        persistCache();
                        updateTabs();
                        render();
                        finishRefresh(TAB_MANAGED);
                        updateActivePageState();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded() || requestGeneration != managedGeneration) {
                            return;
                        }
                        managedLoading = false;
                        managedFailed = true;
                        finishRefresh(TAB_MANAGED);
                        showError();
                    }
                }
        );
    }

    /**
     * Stops the pull-to-refresh spinner on each given page, so a membership result clears tabs 0
     * and 2 together.
     */
    private void finishRefresh(int... tabsToFinish) {
        for (int tab : tabsToFinish) {
            pages[tab].refresh.setRefreshing(false);
        }
    }

    private void showError() {
        updateActivePageState();
        // The retry action reads selectedTab when it is tapped, so it reloads the chain behind
        // whichever tab is showing then.
        Snackbar.make(requireView(), R.string.communities_load_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.refresh, view -> reload(selectedTab))
                .show();
    }

    private void updateTabs() {
        if (tabs == null || tabs.getTabCount() < 3) {
            return;
        }
        // Tab text set mid-swipe is deferred; onPageScrollStateChanged applies it when the pager
        // is idle again.
        if (pagerScrollState != ViewPager.SCROLL_STATE_IDLE) {
            tabsPending = true;
            return;
        }
        tabs.getTabAt(TAB_COMMUNITIES).setText(communityCount(communities.size()));
        tabs.getTabAt(TAB_MANAGED).setText(
                getString(R.string.communities_tab_managed_count, managed.size())
        );
        tabs.getTabAt(TAB_EVENTS).setText(eventCount(events.size()));
    }

    private String communityCount(int count) {
        return getString(pluralResource(
                count,
                R.string.communities_tab_community_one,
                R.string.communities_tab_community_few,
                R.string.communities_tab_community_many
        ), count);
    }

    private String eventCount(int count) {
        return getString(pluralResource(
                count,
                R.string.communities_tab_event_one,
                R.string.communities_tab_event_few,
                R.string.communities_tab_event_many
        ), count);
    }

    /**
     * Picks among three forms from the last one and two digits: 1 and 21 give one; 2, 3, 4 and 22
     * give few; 0, 5, 11, 12 to 14 and 25 give many. The absolute value is used so negative counts
     * follow the same rule.
     */
    private static int pluralResource(int count, int one, int few, int many) {
        int mod10 = Math.abs(count) % 10;
        int mod100 = Math.abs(count) % 100;
        if (mod10 == 1 && mod100 != 11) {
            return one;
        }
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            return few;
        }
        return many;
    }

    /**
     * Rebuilds all three pages from their lists, even when only one chain changed, and then
     * refreshes the overlays and the fast index for the active page.
     */
    private void render() {
        if (pages == null) {
            return;
        }
        if (pagerScrollState != ViewPager.SCROLL_STATE_IDLE) {
            renderPending = true;
            return;
        }
        buildRows(pages[TAB_COMMUNITIES], communities);
        buildRows(pages[TAB_EVENTS], events);
        buildRows(pages[TAB_MANAGED], managed);
        updateActivePageState();
        attachFastIndex();
        updateFastIndex();
    }

    /**
     * Sorts a copy with a collator at PRIMARY strength, so differences in case and accents do not
     * order names. A header row is added whenever the section letter changes, and sections maps
     * each letter to its header's adapter position. For example, Alpha, Azure and Beta become rows
     * [A, Alpha, Azure, B, Beta] with sections {A=0, B=3}.
     */
    private void buildRows(CommunityPage page, List<Community> source) {
        List<Community> sorted = new ArrayList<>(source);
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(sorted, new Comparator<Community>() {
            @Override
            public int compare(Community first, Community second) {
                return collator.compare(first.name, second.name);
            }
        });
        List<CommunitiesAdapter.Row> rows = new ArrayList<>();
        page.sections.clear();
        String currentSection = null;
        for (Community community : sorted) {
            String section = section(community.name);
            if (!section.equals(currentSection)) {
                page.sections.put(section, rows.size());
                rows.add(CommunitiesAdapter.Row.section(section));
                currentSection = section;
            }
            rows.add(CommunitiesAdapter.Row.community(community));
        }
        page.adapter.replaceAll(rows);
    }

    /**
     * Null or blank names and names whose first character is not a letter go under "#". Otherwise
     * the first character is upper-cased in the default locale, so "  mizzle" gives "M" and "42
     * club" gives "#".
     */
    private static String section(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            return "#";
        }
        String first = normalized.substring(0, 1).toUpperCase(Locale.getDefault());
        return Character.isLetter(first.charAt(0)) ? first : "#";
    }

    /**
     * Returns null before the pages exist or if selectedTab is out of range.
     */
    @Nullable
    private CommunityPage activePage() {
        if (pages == null || selectedTab < 0 || selectedTab >= pages.length) {
            return null;
        }
        return pages[selectedTab];
    }

    private void updateActivePageState() {
        if (pages == null || progress == null || empty == null) {
            return;
        }
        CommunityPage page = activePage();
        if (page == null) {
            return;
        }
        // Tabs 0 and 2 share the membership flags because one chain fills both. The spinner shows
        // only while loading with nothing to show. The empty text shows only after loading ends
        // with an empty page, so a loading tab with cached rows shows neither.
        boolean loading = selectedTab == TAB_MANAGED ? managedLoading : membershipLoading;
        boolean failed = selectedTab == TAB_MANAGED ? managedFailed : membershipFailed;
        boolean isEmpty = page.adapter.getItemCount() == 0;
        progress.setVisibility(loading && isEmpty ? View.VISIBLE : View.GONE);
        empty.setText(failed ? R.string.communities_load_error : emptyTextFor(selectedTab));
        empty.setVisibility(!loading && isEmpty ? View.VISIBLE : View.GONE);
    }

    private int emptyTextFor(int tab) {
        if (tab == TAB_EVENTS) {
            return R.string.communities_events_empty;
        }
        if (tab == TAB_MANAGED) {
            return R.string.communities_managed_empty;
        }
        return R.string.communities_empty;
    }

    /**
     * The popup, spinner and empty text are single views shared by all pages, so they are hidden
     * for the whole swipe and restored on idle.
     */
    private void hidePagingOverlays() {
        handler.removeCallbacks(hideSectionPopup);
        sectionPopup.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
    }

    private void attachFastIndex() {
        CommunityPage page = activePage();
        if (page != null) {
            fastIndex.attach(page.list, page.layoutManager, this::showSectionPopup);
        }
    }

    /**
     * The index is given sections only when there are at least two; with one section or none it
     * receives an empty map.
     */
    private void updateFastIndex() {
        CommunityPage page = activePage();
        Map<String, Integer> sections = page == null ? Collections.emptyMap() : page.sections;
        fastIndex.setSections(sections.size() > 1 ? sections : Collections.emptyMap());
    }

    /**
     * Each call cancels the pending hide and reposts it, so the popup stays up while scrubbing and
     * disappears 500 ms after the last label.
     */
    private void showSectionPopup(String label) {
        handler.removeCallbacks(hideSectionPopup);
        sectionPopup.animate().cancel();
        sectionPopup.setText(label);
        sectionPopup.setAlpha(1f);
        sectionPopup.setVisibility(View.VISIBLE);
        handler.postDelayed(hideSectionPopup, 500L);
    }

    private void hideSectionPopup() {
        if (sectionPopup != null) {
            sectionPopup.setVisibility(View.GONE);
        }
    }

    /**
     * A missing "items" array gives an empty list, which ends the paging chain. Entries without a
     * positive id are dropped.
     */
    private List<Community> parse(JSONObject response) {
        List<Community> result = new ArrayList<>();
        JSONArray items = response.optJSONArray("items");
        if (items == null) {
            return result;
        }
        for (int index = 0; index < items.length(); index++) {
            Community community = Community.fromJson(items.optJSONObject(index), session.getInstance());
            if (community != null && community.id > 0L) {
                result.add(community);
            }
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // Callbacks still in flight after the view is destroyed now fail their generation check
        // and touch no views. Their loads end here, so a new view can start its own.
        membershipGeneration++;
        managedGeneration++;
        membershipLoading = false;
        managedLoading = false;
        // Drops the queued popup-hide runnable so it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        if (fastIndex != null) {
            fastIndex.detach();
        }
        if (apiClient != null) {
            apiClient.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * One tab's view tree, built once in onViewCreated and reused by the pager adapter. sections
     * is refilled by buildRows on every render.
     */
    private static final class CommunityPage {

        final View root;
        final SwipeRefreshLayout refresh;
        final RecyclerView list;
        final LinearLayoutManager layoutManager;
        final CommunitiesAdapter adapter;
        final Map<String, Integer> sections = new LinkedHashMap<>();

        CommunityPage(
                OpenVkApiClient apiClient,
                LayoutInflater inflater,
                ViewGroup parent,
                CommunitiesAdapter.Listener listener
        ) {
            root = inflater.inflate(R.layout.fragment_communities_page, parent, false);
            refresh = root.findViewById(R.id.communities_page_refresh);
            list = root.findViewById(R.id.communities_page_list);
            layoutManager = new LinearLayoutManager(root.getContext());
            list.setLayoutManager(layoutManager);
            list.setHasFixedSize(true);
            // With change animations off, a changed row redraws in place instead of cross-fading.
            if (list.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            adapter = new CommunitiesAdapter(apiClient, listener);
            list.setAdapter(adapter);
            refresh.setColorSchemeResources(R.color.mizzle_primary, R.color.mizzle_accent);
        }
    }

    /**
     * Hands the pager the prebuilt page roots instead of inflating new ones, and the root view
     * itself is the key object.
     */
    private final class CommunitiesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View root = pages[position].root;
            // A view can have only one parent, so a root still held by an earlier container is
            // removed before it is added again.
            if (root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison works because instantiateItem returns the very root view it
            // added.
            return view == object;
        }
    }
}
