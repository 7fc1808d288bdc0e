/*
 * Binds the activity_main layout: inflate inflates it without attaching, optionally adds it to a
 * parent, and passes it to bind. bind looks up each required view by id under the root, takes the
 * root itself as the DrawerLayout, and builds an instance holding direct references to those
 * views. If any id is not found, bind throws a NullPointerException naming the first missing id in
 * lookup order, so no instance holds a null field.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

/**
 * The constructor is private and called only from bind, so every instance comes from a bind in
 * which all lookups succeeded.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same object as drawerLayout; getRoot returns it typed as DrawerLayout rather than View.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Non-null like every public field here, since bind throws before construction when any lookup
   * fails.
   */
  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final AppCompatImageView drawerAvatarImage;

  @NonNull
  public final TextView drawerAvatarPlaceholder;

  /**
   * Not found by id but taken from the root, so it is the object getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerProfileHeader;

  @NonNull
  public final TextView drawerSubtitle;

  @NonNull
  public final TextView drawerTitle;

  @NonNull
  public final LinearLayout feedTitle;

  @NonNull
  public final AppCompatImageView feedTitleArrow;

  /**
   * Declared as AppCompatTextView while the drawer titles are plain TextView; the view at
   * feed_title_text must be of this type, because bind's generic lookup casts to it and a mismatch
   * throws ClassCastException.
   */
  @NonNull
  public final AppCompatTextView feedTitleText;

  @NonNull
  public final LinearLayout navigationAudio;

  @NonNull
  public final LinearLayout navigationCommunities;

  @NonNull
  public final LinearLayout navigationDocuments;

  @NonNull
  public final LinearLayout navigationFeed;

  @NonNull
  public final LinearLayout navigationFriends;

  @NonNull
  public final LinearLayout navigationMessages;

  @NonNull
  public final LinearLayout navigationNotifications;

  @NonNull
  public final LinearLayout navigationPanel;

  @NonNull
  public final LinearLayout navigationPhotos;

  @NonNull
  public final LinearLayout navigationSettings;

  @NonNull
  public final LinearLayout navigationVideos;

  /**
   * The androidx Toolbar; a platform android.widget.Toolbar at this id would fail the cast in
   * bind.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Arguments follow field order, and many share the type LinearLayout, so swapping two of them
   * would still compile but bind the wrong views.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull AppCompatImageView drawerAvatarImage,
      @NonNull TextView drawerAvatarPlaceholder, @NonNull DrawerLayout drawerLayout,
      @NonNull LinearLayout drawerProfileHeader, @NonNull TextView drawerSubtitle,
      @NonNull TextView drawerTitle, @NonNull LinearLayout feedTitle,
      @NonNull AppCompatImageView feedTitleArrow, @NonNull AppCompatTextView feedTitleText,
      @NonNull LinearLayout navigationAudio, @NonNull LinearLayout navigationCommunities,
      @NonNull LinearLayout navigationDocuments, @NonNull LinearLayout navigationFeed,
      @NonNull LinearLayout navigationFriends, @NonNull LinearLayout navigationMessages,
      @NonNull LinearLayout navigationNotifications, @NonNull LinearLayout navigationPanel,
      @NonNull LinearLayout navigationPhotos, @NonNull LinearLayout navigationSettings,
      @NonNull LinearLayout navigationVideos, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.drawerAvatarImage = drawerAvatarImage;
    this.drawerAvatarPlaceholder = drawerAvatarPlaceholder;
    this.drawerLayout = drawerLayout;
    this.drawerProfileHeader = drawerProfileHeader;
    this.drawerSubtitle = drawerSubtitle;
    this.drawerTitle = drawerTitle;
    this.feedTitle = feedTitle;
    this.feedTitleArrow = feedTitleArrow;
    this.feedTitleText = feedTitleText;
    this.navigationAudio = navigationAudio;
    this.navigationCommunities = navigationCommunities;
    this.navigationDocuments = navigationDocuments;
    this.navigationFeed = navigationFeed;
    this.navigationFriends = navigationFriends;
    this.navigationMessages = navigationMessages;
    this.navigationNotifications = navigationNotifications;
    this.navigationPanel = navigationPanel;
    this.navigationPhotos = navigationPhotos;
    this.navigationSettings = navigationSettings;
    this.navigationVideos = navigationVideos;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same root object that bind received.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes from XML have nothing to build layout params
   * from and are ignored until the view is added somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from it
    // without adding the view, so attaching depends only on the check below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag requires a non-null parent, since the parent is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an already inflated hierarchy, so it accepts views not produced by inflate, as long
   * as the root is a DrawerLayout and every id below exists.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, with id naming it.
    int id;
    missingId: {
      id = R.id.content_container;
      // findChildViewById searches the root's descendants but not the root itself, which is why
      // the DrawerLayout is obtained by a cast instead.
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.drawer_avatar_image;
      AppCompatImageView drawerAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (drawerAvatarImage == null) {
        break missingId;
      }

      id = R.id.drawer_avatar_placeholder;
      TextView drawerAvatarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (drawerAvatarPlaceholder == null) {
        break missingId;
      }

      // A root that is not a DrawerLayout throws ClassCastException here, not the missing-view
      // error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_profile_header;
      LinearLayout drawerProfileHeader = ViewBindings.findChildViewById(rootView, id);
      if (drawerProfileHeader == null) {
        break missingId;
      }

      id = R.id.drawer_subtitle;
      TextView drawerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubtitle == null) {
        break missingId;
      }

      id = R.id.drawer_title;
      TextView drawerTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerTitle == null) {
        break missingId;
      }

      id = R.id.feed_title;
      LinearLayout feedTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedTitle == null) {
        break missingId;
      }

      id = R.id.feed_title_arrow;
      AppCompatImageView feedTitleArrow = ViewBindings.findChildViewById(rootView, id);
      if (feedTitleArrow == null) {
        break missingId;
      }

      id = R.id.feed_title_text;
      AppCompatTextView feedTitleText = ViewBindings.findChildViewById(rootView, id);
      if (feedTitleText == null) {
        break missingId;
      }

      id = R.id.navigation_audio;
      LinearLayout navigationAudio = ViewBindings.findChildViewById(rootView, id);
      if (navigationAudio == null) {
        break missingId;
      }

      id = R.id.navigation_communities;
      LinearLayout navigationCommunities = ViewBindings.findChildViewById(rootView, id);
      if (navigationCommunities == null) {
        break missingId;
      }

      id = R.id.navigation_documents;
      LinearLayout navigationDocuments = ViewBindings.findChildViewById(rootView, id);
      if (navigationDocuments == null) {
        break missingId;
      }

      id = R.id.navigation_feed;
      LinearLayout navigationFeed = ViewBindings.findChildViewById(rootView, id);
      if (navigationFeed == null) {
        break missingId;
      }

      id = R.id.navigation_friends;
      LinearLayout navigationFriends = ViewBindings.findChildViewById(rootView, id);
      if (navigationFriends == null) {
        break missingId;
      }

      id = R.id.navigation_messages;
      LinearLayout navigationMessages = ViewBindings.findChildViewById(rootView, id);
      if (navigationMessages == null) {
        break missingId;
      }

      id = R.id.navigation_notifications;
      LinearLayout navigationNotifications = ViewBindings.findChildViewById(rootView, id);
      if (navigationNotifications == null) {
        break missingId;
      }

      id = R.id.navigation_panel;
      LinearLayout navigationPanel = ViewBindings.findChildViewById(rootView, id);
      if (navigationPanel == null) {
        break missingId;
      }

      id = R.id.navigation_photos;
      LinearLayout navigationPhotos = ViewBindings.findChildViewById(rootView, id);
      if (navigationPhotos == null) {
        break missingId;
      }

      id = R.id.navigation_settings;
      LinearLayout navigationSettings = ViewBindings.findChildViewById(rootView, id);
      if (navigationSettings == null) {
        break missingId;
      }

      id = R.id.navigation_videos;
      LinearLayout navigationVideos = ViewBindings.findChildViewById(rootView, id);
      if (navigationVideos == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Last of the twenty-one lookups; reaching the return below means every one of them found
      // its view.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, contentContainer, drawerAvatarImage,
          drawerAvatarPlaceholder, drawerLayout, drawerProfileHeader, drawerSubtitle, drawerTitle,
          feedTitle, feedTitleArrow, feedTitleText, navigationAudio, navigationCommunities,
          navigationDocuments, navigationFeed, navigationFriends, navigationMessages,
          navigationNotifications, navigationPanel, navigationPhotos, navigationSettings,
          navigationVideos, toolbar);
    }
    // id holds the value assigned just before the failing break; getResourceName renders it as
    // package:type/entry, e.g. ru.oblavan.mizzle:id/toolbar when only the toolbar is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
