/*
 * Binds the activity_photo_album layout: inflate inflates it without attaching, optionally adds it
 * to a parent, then bind looks up five views by id under a LinearLayout root and keeps the root
 * itself as albumSurface. A missing id makes bind throw a NullPointerException naming that id, so
 * a returned binding has no null field.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ActivityPhotoAlbumBinding implements ViewBinding {
  /**
   * Same object as albumSurface; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView albumEmpty;

  @NonNull
  public final RecyclerView albumGrid;

  @NonNull
  public final ProgressBar albumProgress;

  @NonNull
  public final SwipeRefreshLayout albumRefresh;

  /**
   * Taken from the root by cast rather than by id, so it equals getRoot().
   */
  @NonNull
  public final LinearLayout albumSurface;

  @NonNull
  public final Toolbar albumToolbar;

  /**
   * Private; arguments follow field order, and only bind calls it, after all lookups have
   * succeeded.
   */
  private ActivityPhotoAlbumBinding(@NonNull LinearLayout rootView, @NonNull TextView albumEmpty,
      @NonNull RecyclerView albumGrid, @NonNull ProgressBar albumProgress,
      @NonNull SwipeRefreshLayout albumRefresh, @NonNull LinearLayout albumSurface,
      @NonNull Toolbar albumToolbar) {
    this.rootView = rootView;
    this.albumEmpty = albumEmpty;
    this.albumGrid = albumGrid;
    this.albumProgress = albumProgress;
    this.albumRefresh = albumRefresh;
    this.albumSurface = albumSurface;
    this.albumToolbar = albumToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params; attaching happens below, and a true flag
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_photo_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a LinearLayout, or an id holding a view of another type than its field,
   * fails with ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static ActivityPhotoAlbumBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, with id naming it.
    int id;
    missingId: {
      id = R.id.album_empty;
      TextView albumEmpty = ViewBindings.findChildViewById(rootView, id);
      if (albumEmpty == null) {
        break missingId;
      }

      id = R.id.album_grid;
      RecyclerView albumGrid = ViewBindings.findChildViewById(rootView, id);
      if (albumGrid == null) {
        break missingId;
      }

      id = R.id.album_progress;
      ProgressBar albumProgress = ViewBindings.findChildViewById(rootView, id);
      if (albumProgress == null) {
        break missingId;
      }

      id = R.id.album_refresh;
      SwipeRefreshLayout albumRefresh = ViewBindings.findChildViewById(rootView, id);
      if (albumRefresh == null) {
        break missingId;
      }

      // findChildViewById skips the root itself, so the surface comes from a cast.
      LinearLayout albumSurface = (LinearLayout) rootView;

      id = R.id.album_toolbar;
      Toolbar albumToolbar = ViewBindings.findChildViewById(rootView, id);
      if (albumToolbar == null) {
        break missingId;
      }

      return new ActivityPhotoAlbumBinding((LinearLayout) rootView, albumEmpty, albumGrid,
          albumProgress, albumRefresh, albumSurface, albumToolbar);
    }
    // Names the id of the lookup that failed, e.g. ru.oblavan.mizzle:id/album_grid.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
