/*
 * Binds item_community, a RelativeLayout root holding an avatar, its wrapper and two text views.
 * inflate builds the tree and hands it to bind. bind finds the four children by id in a fixed
 * order and passes them to the private constructor. Callers use the fields and getRoot. A missing
 * id ends binding with a NullPointerException that names it.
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

public final class ItemCommunityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView communityAvatar;

  @NonNull
  public final FrameLayout communityAvatarWrap;

  @NonNull
  public final TextView communityName;

  @NonNull
  public final TextView communitySummary;

  private ItemCommunityBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView communityAvatar, @NonNull FrameLayout communityAvatarWrap,
      @NonNull TextView communityName, @NonNull TextView communitySummary) {
    this.rootView = rootView;
    this.communityAvatar = communityAvatar;
    this.communityAvatarWrap = communityAvatarWrap;
    this.communityName = communityName;
    this.communitySummary = communitySummary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root's layout_ attributes from the XML get no
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_community, parent, false);
    // Needs a non-null parent whenever attachToParent is true; otherwise addView is called on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommunityBinding bind(@NonNull View rootView) {
    int id;
    // Each check breaks out as soon as a lookup returns null, so later ids are never looked up
    // once one is missing, and only one missing view is reported per call.
    missingId: {
      id = R.id.community_avatar;
      AppCompatImageView communityAvatar = ViewBindings.findChildViewById(rootView, id);
      if (communityAvatar == null) {
        break missingId;
      }

      id = R.id.community_avatar_wrap;
      FrameLayout communityAvatarWrap = ViewBindings.findChildViewById(rootView, id);
      if (communityAvatarWrap == null) {
        break missingId;
      }

      id = R.id.community_name;
      TextView communityName = ViewBindings.findChildViewById(rootView, id);
      if (communityName == null) {
        break missingId;
      }

      id = R.id.community_summary;
      TextView communitySummary = ViewBindings.findChildViewById(rootView, id);
      if (communitySummary == null) {
        break missingId;
      }

      // The RelativeLayout cast comes after all four lookups; a root of another type throws
      // ClassCastException here.
      return new ItemCommunityBinding((RelativeLayout) rootView, communityAvatar,
          communityAvatarWrap, communityName, communitySummary);
    }
    // Names the first missing view in lookup order, for example
    // "ru.oblavan.mizzle:id/community_name" if the avatar and wrapper were found.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps the rule that a binding, once returned, has a non-null view in every
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
