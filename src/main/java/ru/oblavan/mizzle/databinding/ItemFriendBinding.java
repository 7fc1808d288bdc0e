/*
 * Binds the item_friend layout, whose root is a RelativeLayout, to typed final fields for its five
 * named child views. inflate creates the root and passes it to bind. bind looks up the five ids in
 * order and builds an instance only when all are present; otherwise it throws an exception naming
 * the first missing id.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ItemFriendBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView friendAvatar;

  @NonNull
  public final FrameLayout friendAvatarWrap;

  @NonNull
  public final TextView friendName;

  /**
   * Kept as a plain View, so only View methods are available on it without a cast; bind still
   * requires it like the other four.
   */
  @NonNull
  public final View friendOnline;

  @NonNull
  public final TextView friendSecondary;

  private ItemFriendBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView friendAvatar, @NonNull FrameLayout friendAvatarWrap,
      @NonNull TextView friendName, @NonNull View friendOnline, @NonNull TextView friendSecondary) {
    this.rootView = rootView;
    this.friendAvatar = friendAvatar;
    this.friendAvatarWrap = friendAvatarWrap;
    this.friendName = friendName;
    this.friendOnline = friendOnline;
    this.friendSecondary = friendSecondary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the new root rather than parent; with
    // attachToParent true and a null parent, the addView call below fails.
    View root = inflater.inflate(R.layout.item_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the error path, with id still holding that
    // lookup's id. For example, a layout lacking friend_name passes the first two checks and then
    // reports friend_name.
    missingId: {
      id = R.id.friend_avatar;
      AppCompatImageView friendAvatar = ViewBindings.findChildViewById(rootView, id);
      if (friendAvatar == null) {
        break missingId;
      }

      id = R.id.friend_avatar_wrap;
      FrameLayout friendAvatarWrap = ViewBindings.findChildViewById(rootView, id);
      if (friendAvatarWrap == null) {
        break missingId;
      }

      id = R.id.friend_name;
      TextView friendName = ViewBindings.findChildViewById(rootView, id);
      if (friendName == null) {
        break missingId;
      }

      id = R.id.friend_online;
      View friendOnline = ViewBindings.findChildViewById(rootView, id);
      if (friendOnline == null) {
        break missingId;
      }

      id = R.id.friend_secondary;
      TextView friendSecondary = ViewBindings.findChildViewById(rootView, id);
      if (friendSecondary == null) {
        break missingId;
      }

      // The cast happens only after all five views were found; a root that is not a RelativeLayout
      // throws ClassCastException here.
      return new ItemFriendBinding((RelativeLayout) rootView, friendAvatar, friendAvatarWrap,
          friendName, friendOnline, friendSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
