/*
 * Binds the item_friend_request layout, rooted in a RelativeLayout, to final fields for seven
 * child views, including two buttons, an action container and a progress bar. The layout is either
 * created by inflate and then resolved by bind, or bound directly from an existing root. bind
 * searches the seven ids in alphabetical order and returns an instance only if every one is
 * present. Otherwise it reports the first absent id in a NullPointerException.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

/**
 * Each field is non-null because the private constructor is reached only from bind, after every
 * lookup has succeeded.
 */
public final class ItemFriendRequestBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button friendRequestAccept;

  @NonNull
  public final LinearLayout friendRequestActions;

  @NonNull
  public final AppCompatImageView friendRequestAvatar;

  @NonNull
  public final Button friendRequestHide;

  @NonNull
  public final TextView friendRequestName;

  @NonNull
  public final ProgressBar friendRequestProgress;

  @NonNull
  public final TextView friendRequestSecondary;

  private ItemFriendRequestBinding(@NonNull RelativeLayout rootView,
      @NonNull Button friendRequestAccept, @NonNull LinearLayout friendRequestActions,
      @NonNull AppCompatImageView friendRequestAvatar, @NonNull Button friendRequestHide,
      @NonNull TextView friendRequestName, @NonNull ProgressBar friendRequestProgress,
      @NonNull TextView friendRequestSecondary) {
    this.rootView = rootView;
    this.friendRequestAccept = friendRequestAccept;
    this.friendRequestActions = friendRequestActions;
    this.friendRequestAvatar = friendRequestAvatar;
    this.friendRequestHide = friendRequestHide;
    this.friendRequestName = friendRequestName;
    this.friendRequestProgress = friendRequestProgress;
    this.friendRequestSecondary = friendRequestSecondary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendRequestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; when it is true, parent must be a live
   * ViewGroup. The root is added to parent before bind runs, so a bind failure leaves the view
   * already attached.
   */
  @NonNull
  public static ItemFriendRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_friend_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendRequestBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block makes each failed check skip straight past the return. If
    // friend_request_accept is missing, id stays at that first id and its name is reported even
    // when later ids are missing too.
    missingId: {
      id = R.id.friend_request_accept;
      Button friendRequestAccept = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestAccept == null) {
        break missingId;
      }

      id = R.id.friend_request_actions;
      LinearLayout friendRequestActions = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestActions == null) {
        break missingId;
      }

      id = R.id.friend_request_avatar;
      AppCompatImageView friendRequestAvatar = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestAvatar == null) {
        break missingId;
      }

      id = R.id.friend_request_hide;
      Button friendRequestHide = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestHide == null) {
        break missingId;
      }

      id = R.id.friend_request_name;
      TextView friendRequestName = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestName == null) {
        break missingId;
      }

      id = R.id.friend_request_progress;
      ProgressBar friendRequestProgress = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestProgress == null) {
        break missingId;
      }

      id = R.id.friend_request_secondary;
      TextView friendRequestSecondary = ViewBindings.findChildViewById(rootView, id);
      if (friendRequestSecondary == null) {
        break missingId;
      }

      // rootView is cast only here, so a root of another type yields ClassCastException after all
      // lookups pass.
      return new ItemFriendRequestBinding((RelativeLayout) rootView, friendRequestAccept,
          friendRequestActions, friendRequestAvatar, friendRequestHide, friendRequestName,
          friendRequestProgress, friendRequestSecondary);
    }
    // getResourceName gives the package-qualified name for the message and throws
    // Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
