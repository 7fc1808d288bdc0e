/*
 * Wraps the item_friend_section layout, whose root is itself a single TextView. bind does no child
 * lookup, and the same view serves as both the root and the title field. Both inflate overloads
 * end in bind, just like calling bind on an existing view.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.oblavan.mizzle.R;

public final class ItemFriendSectionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView friendSectionTitle;

  private ItemFriendSectionBinding(@NonNull TextView rootView,
      @NonNull TextView friendSectionTitle) {
    this.rootView = rootView;
    this.friendSectionTitle = friendSectionTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_friend_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendSectionBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not checked at run time, so a null view is rejected here, by
    // name, before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookup is needed because the root is the title; any root that is not a TextView fails
    // this cast with ClassCastException.
    TextView friendSectionTitle = (TextView) rootView;

    return new ItemFriendSectionBinding((TextView) rootView, friendSectionTitle);
  }
}
