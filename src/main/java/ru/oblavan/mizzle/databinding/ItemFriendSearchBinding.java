/*
 * Wraps the item_friend_search layout. inflate turns the resource into a view tree and passes its
 * root to bind, which looks up four child views by id and stores them, with the RelativeLayout
 * root, in final fields. Callers can either inflate afresh or call bind on a tree they already
 * hold. Both routes run the same lookups, so a layout missing any of the ids fails the same way.
 * The fields are set once in the private constructor and never change.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ItemFriendSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView friendSearchAction;

  @NonNull
  public final AppCompatImageView friendSearchAvatar;

  @NonNull
  public final TextView friendSearchName;

  @NonNull
  public final TextView friendSearchSecondary;

  private ItemFriendSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView friendSearchAction, @NonNull AppCompatImageView friendSearchAvatar,
      @NonNull TextView friendSearchName, @NonNull TextView friendSearchSecondary) {
    this.rootView = rootView;
    this.friendSearchAction = friendSearchAction;
    this.friendSearchAvatar = friendSearchAvatar;
    this.friendSearchName = friendSearchName;
    this.friendSearchSecondary = friendSearchSecondary;
  }

  /**
   * The return type narrows the ViewBinding contract to RelativeLayout, so callers get the
   * concrete root without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is created unattached and its layout attributes have no container
    // to resolve against, so the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always false here and is done by the addView below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_friend_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.friend_search_action;
      // findChildViewById returns null when no view under rootView has the id. A view with the id
      // but of another type instead throws ClassCastException at this assignment and never reaches
      // the missing-id path.
      TextView friendSearchAction = ViewBindings.findChildViewById(rootView, id);
      if (friendSearchAction == null) {
        break missingId;
      }

      id = R.id.friend_search_avatar;
      AppCompatImageView friendSearchAvatar = ViewBindings.findChildViewById(rootView, id);
      if (friendSearchAvatar == null) {
        break missingId;
      }

      id = R.id.friend_search_name;
      TextView friendSearchName = ViewBindings.findChildViewById(rootView, id);
      if (friendSearchName == null) {
        break missingId;
      }

      id = R.id.friend_search_secondary;
      TextView friendSearchSecondary = ViewBindings.findChildViewById(rootView, id);
      if (friendSearchSecondary == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; another root type throws
      // ClassCastException, but only after all four lookups succeed.
      return new ItemFriendSearchBinding((RelativeLayout) rootView, friendSearchAction,
          friendSearchAvatar, friendSearchName, friendSearchSecondary);
    }
    // Reached only through a break, so id holds the first absent id in lookup order; ids after it
    // are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
