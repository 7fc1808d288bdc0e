/*
 * Binds fragment_friends_page, whose root view is itself a SwipeRefreshLayout. inflate builds the
 * tree and passes it to bind, which finds the list by id and reuses the root as the refresh view.
 * Callers use the two fields and getRoot. If the list is missing, bind throws a
 * NullPointerException naming its id.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class FragmentFriendsPageBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView friendsPageList;

  /**
   * Holds the same object as rootView, so this field and getRoot() both return the one root view.
   */
  @NonNull
  public final SwipeRefreshLayout friendsPageRefresh;

  private FragmentFriendsPageBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView friendsPageList, @NonNull SwipeRefreshLayout friendsPageRefresh) {
    this.rootView = rootView;
    this.friendsPageList = friendsPageList;
    this.friendsPageRefresh = friendsPageRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFriendsPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFriendsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_friends_page, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent; otherwise addView throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFriendsPageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.friends_page_list;
      RecyclerView friendsPageList = ViewBindings.findChildViewById(rootView, id);
      if (friendsPageList == null) {
        break missingId;
      }

      // No lookup is done, because the refresh view is the root itself; a root of any other type
      // throws ClassCastException at this cast.
      SwipeRefreshLayout friendsPageRefresh = (SwipeRefreshLayout) rootView;

      return new FragmentFriendsPageBinding((SwipeRefreshLayout) rootView, friendsPageList,
          friendsPageRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
