/*
 * Binds the fragment_friends layout to typed fields. inflate builds the view tree from the layout
 * resource, adds it to a parent if asked, and hands the root to bind. bind looks up twelve child
 * views by id in a fixed order and passes them to the private constructor. Callers then reach each
 * widget through its final field and the outer LinearLayout through getRoot. If any required id
 * has no view, bind throws a NullPointerException naming that id, and no binding object is
 * created.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.friends.FriendsFastScroller;

public final class FragmentFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView friendsEmpty;

  @NonNull
  public final FriendsFastScroller friendsFastIndex;

  @NonNull
  public final RecyclerView friendsList;

  @NonNull
  public final ViewPager friendsPager;

  @NonNull
  public final ProgressBar friendsProgress;

  @NonNull
  public final SwipeRefreshLayout friendsRefresh;

  @NonNull
  public final ImageButton friendsSearchBack;

  @NonNull
  public final LinearLayout friendsSearchBar;

  @NonNull
  public final ImageButton friendsSearchClear;

  @NonNull
  public final EditText friendsSearchField;

  @NonNull
  public final TextView friendsSectionPopup;

  @NonNull
  public final TabLayout friendsTabs;

  /**
   * Only bind calls this, and only after every lookup returned a view, so none of the public
   * fields can hold null.
   */
  private FragmentFriendsBinding(@NonNull LinearLayout rootView, @NonNull TextView friendsEmpty,
      @NonNull FriendsFastScroller friendsFastIndex, @NonNull RecyclerView friendsList,
      @NonNull ViewPager friendsPager, @NonNull ProgressBar friendsProgress,
      @NonNull SwipeRefreshLayout friendsRefresh, @NonNull ImageButton friendsSearchBack,
      @NonNull LinearLayout friendsSearchBar, @NonNull ImageButton friendsSearchClear,
      @NonNull EditText friendsSearchField, @NonNull TextView friendsSectionPopup,
      @NonNull TabLayout friendsTabs) {
    this.rootView = rootView;
    this.friendsEmpty = friendsEmpty;
    this.friendsFastIndex = friendsFastIndex;
    this.friendsList = friendsList;
    this.friendsPager = friendsPager;
    this.friendsProgress = friendsProgress;
    this.friendsRefresh = friendsRefresh;
    this.friendsSearchBack = friendsSearchBack;
    this.friendsSearchBar = friendsSearchBar;
    this.friendsSearchClear = friendsSearchClear;
    this.friendsSearchField = friendsSearchField;
    this.friendsSectionPopup = friendsSectionPopup;
    this.friendsTabs = friendsTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach; without a parent, LayoutInflater cannot build layout
    // params for the root, so the root's own layout_ attributes from the XML are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build matching layout params, but attachToRoot
    // stays false; attaching is done separately below so the root is added at most once.
    View root = inflater.inflate(R.layout.fragment_friends, parent, false);
    // Precondition: when attachToParent is true the parent must be non-null, or addView is called
    // on null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFriendsBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so on a break it still holds the id that failed, and the code
    // after the block reports that id.
    int id;
    // Any break skips the return and falls through to the throw. Because lookups run in this
    // order, the first missing view is the one reported: if friends_list is absent, the empty view
    // and fast index are found, id is set to friends_list, and the break carries that id out.
    missingId: {
      id = R.id.friends_empty;
      TextView friendsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (friendsEmpty == null) {
        break missingId;
      }

      id = R.id.friends_fast_index;
      FriendsFastScroller friendsFastIndex = ViewBindings.findChildViewById(rootView, id);
      if (friendsFastIndex == null) {
        break missingId;
      }

      id = R.id.friends_list;
      RecyclerView friendsList = ViewBindings.findChildViewById(rootView, id);
      if (friendsList == null) {
        break missingId;
      }

      id = R.id.friends_pager;
      ViewPager friendsPager = ViewBindings.findChildViewById(rootView, id);
      if (friendsPager == null) {
        break missingId;
      }

      id = R.id.friends_progress;
      ProgressBar friendsProgress = ViewBindings.findChildViewById(rootView, id);
      if (friendsProgress == null) {
        break missingId;
      }

      id = R.id.friends_refresh;
      SwipeRefreshLayout friendsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (friendsRefresh == null) {
        break missingId;
      }

      id = R.id.friends_search_back;
      ImageButton friendsSearchBack = ViewBindings.findChildViewById(rootView, id);
      if (friendsSearchBack == null) {
        break missingId;
      }

      id = R.id.friends_search_bar;
      LinearLayout friendsSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (friendsSearchBar == null) {
        break missingId;
      }

      id = R.id.friends_search_clear;
      ImageButton friendsSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (friendsSearchClear == null) {
        break missingId;
      }

      id = R.id.friends_search_field;
      EditText friendsSearchField = ViewBindings.findChildViewById(rootView, id);
      if (friendsSearchField == null) {
        break missingId;
      }

      id = R.id.friends_section_popup;
      TextView friendsSectionPopup = ViewBindings.findChildViewById(rootView, id);
      if (friendsSectionPopup == null) {
        break missingId;
      }

      id = R.id.friends_tabs;
      TabLayout friendsTabs = ViewBindings.findChildViewById(rootView, id);
      if (friendsTabs == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a missing child is reported first; a root that
      // is present but not a LinearLayout throws ClassCastException here instead.
      return new FragmentFriendsBinding((LinearLayout) rootView, friendsEmpty, friendsFastIndex,
          friendsList, friendsPager, friendsProgress, friendsRefresh, friendsSearchBack,
          friendsSearchBar, friendsSearchClear, friendsSearchField, friendsSectionPopup, friendsTabs);
    }
    // Yields the full name, for example "ru.oblavan.mizzle:id/friends_tabs", so the message says
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout that lacks a required id break at bind time, rather than later
    // when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
