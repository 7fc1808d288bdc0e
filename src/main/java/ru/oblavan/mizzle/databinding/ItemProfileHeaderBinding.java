/*
 * Wraps the item_profile_header layout: a LinearLayout root with seventeen required child views.
 * These are ten TextViews, three LinearLayouts, two plain Views, one AppCompatImageView and one
 * AppCompatImageButton. inflate creates the tree and passes its root to bind, which resolves every
 * child by id in alphabetical order. bind throws at the first absent id and otherwise hands all
 * views positionally to the private constructor. The binding only holds references; it sets no
 * text, visibility or listeners, so callers do that through the public fields.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ItemProfileHeaderBinding implements ViewBinding {
  /**
   * The root is private and exposed through getRoot, whose return type narrows the ViewBinding
   * contract to LinearLayout so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileAudios;

  @NonNull
  public final AppCompatImageView profileAvatar;

  @NonNull
  public final TextView profileAvatarLetter;

  @NonNull
  public final TextView profileFollowers;

  @NonNull
  public final TextView profileFriends;

  @NonNull
  public final TextView profileGifts;

  @NonNull
  public final TextView profileGroups;

  @NonNull
  public final LinearLayout profileInfo;

  /**
   * Declared as plain View, so profile_info_divider may use any view class in the layout; the same
   * holds for profile_stats_divider.
   */
  @NonNull
  public final View profileInfoDivider;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileOnline;

  @NonNull
  public final TextView profilePhotos;

  /**
   * The view found for profile_show_info must be an AppCompatImageButton or a subclass, or bind
   * throws ClassCastException at its lookup.
   */
  @NonNull
  public final AppCompatImageButton profileShowInfo;

  @NonNull
  public final View profileStatsDivider;

  @NonNull
  public final LinearLayout profileStatsPrimary;

  @NonNull
  public final LinearLayout profileStatsSecondary;

  @NonNull
  public final TextView profileStatus;

  /**
   * Takes eighteen parameters: the root first, then the seventeen views in the same alphabetical
   * order as the lookups. Ten of them are TextViews, so a misordered argument still compiles but
   * puts the wrong view in a field.
   */
  private ItemProfileHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView profileAudios,
      @NonNull AppCompatImageView profileAvatar, @NonNull TextView profileAvatarLetter,
      @NonNull TextView profileFollowers, @NonNull TextView profileFriends,
      @NonNull TextView profileGifts, @NonNull TextView profileGroups,
      @NonNull LinearLayout profileInfo, @NonNull View profileInfoDivider,
      @NonNull TextView profileName, @NonNull TextView profileOnline,
      @NonNull TextView profilePhotos, @NonNull AppCompatImageButton profileShowInfo,
      @NonNull View profileStatsDivider, @NonNull LinearLayout profileStatsPrimary,
      @NonNull LinearLayout profileStatsSecondary, @NonNull TextView profileStatus) {
    this.rootView = rootView;
    this.profileAudios = profileAudios;
    this.profileAvatar = profileAvatar;
    this.profileAvatarLetter = profileAvatarLetter;
    this.profileFollowers = profileFollowers;
    this.profileFriends = profileFriends;
    this.profileGifts = profileGifts;
    this.profileGroups = profileGroups;
    this.profileInfo = profileInfo;
    this.profileInfoDivider = profileInfoDivider;
    this.profileName = profileName;
    this.profileOnline = profileOnline;
    this.profilePhotos = profilePhotos;
    this.profileShowInfo = profileShowInfo;
    this.profileStatsDivider = profileStatsDivider;
    this.profileStatsPrimary = profileStatsPrimary;
    this.profileStatsSecondary = profileStatsSecondary;
    this.profileStatus = profileStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is created unattached and without parent-derived layout params, and the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent only shapes the root's layout params. The addView below
    // attaches on request, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_profile_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.profile_audios;
      // Lookups run alphabetically by id and stop at the first failure. For example, if
      // profile_gifts (sixth) and profile_status (seventeenth) are both absent, only profile_gifts
      // is reported.
      TextView profileAudios = ViewBindings.findChildViewById(rootView, id);
      if (profileAudios == null) {
        break missingId;
      }

      id = R.id.profile_avatar;
      // Both profile_avatar and profile_avatar_letter are required. This binding has no optional
      // views, so a layout variant lacking either one cannot be bound.
      AppCompatImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profile_avatar_letter;
      TextView profileAvatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarLetter == null) {
        break missingId;
      }

      id = R.id.profile_followers;
      TextView profileFollowers = ViewBindings.findChildViewById(rootView, id);
      if (profileFollowers == null) {
        break missingId;
      }

      id = R.id.profile_friends;
      TextView profileFriends = ViewBindings.findChildViewById(rootView, id);
      if (profileFriends == null) {
        break missingId;
      }

      id = R.id.profile_gifts;
      TextView profileGifts = ViewBindings.findChildViewById(rootView, id);
      if (profileGifts == null) {
        break missingId;
      }

      id = R.id.profile_groups;
      TextView profileGroups = ViewBindings.findChildViewById(rootView, id);
      if (profileGroups == null) {
        break missingId;
      }

      id = R.id.profile_info;
      // profile_info must be a LinearLayout or a subclass, as must profile_stats_primary and
      // profile_stats_secondary, or their lookups throw ClassCastException.
      LinearLayout profileInfo = ViewBindings.findChildViewById(rootView, id);
      if (profileInfo == null) {
        break missingId;
      }

      id = R.id.profile_info_divider;
      View profileInfoDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileInfoDivider == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_online;
      TextView profileOnline = ViewBindings.findChildViewById(rootView, id);
      if (profileOnline == null) {
        break missingId;
      }

      id = R.id.profile_photos;
      TextView profilePhotos = ViewBindings.findChildViewById(rootView, id);
      if (profilePhotos == null) {
        break missingId;
      }

      id = R.id.profile_show_info;
      AppCompatImageButton profileShowInfo = ViewBindings.findChildViewById(rootView, id);
      if (profileShowInfo == null) {
        break missingId;
      }

      id = R.id.profile_stats_divider;
      View profileStatsDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileStatsDivider == null) {
        break missingId;
      }

      id = R.id.profile_stats_primary;
      LinearLayout profileStatsPrimary = ViewBindings.findChildViewById(rootView, id);
      if (profileStatsPrimary == null) {
        break missingId;
      }

      id = R.id.profile_stats_secondary;
      LinearLayout profileStatsSecondary = ViewBindings.findChildViewById(rootView, id);
      if (profileStatsSecondary == null) {
        break missingId;
      }

      id = R.id.profile_status;
      TextView profileStatus = ViewBindings.findChildViewById(rootView, id);
      if (profileStatus == null) {
        break missingId;
      }

      // The LinearLayout cast of the root runs only after all seventeen lookups succeed; a root of
      // another type throws ClassCastException here.
      return new ItemProfileHeaderBinding((LinearLayout) rootView, profileAudios, profileAvatar,
          profileAvatarLetter, profileFollowers, profileFriends, profileGifts, profileGroups,
          profileInfo, profileInfoDivider, profileName, profileOnline, profilePhotos,
          profileShowInfo, profileStatsDivider, profileStatsPrimary, profileStatsSecondary,
          profileStatus);
    }
    // Reached only through a break, so id holds the first id in alphabetical order that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
