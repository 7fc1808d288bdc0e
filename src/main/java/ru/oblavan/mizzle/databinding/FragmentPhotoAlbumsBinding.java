/*
 * Binds fragment_photo_albums, a FrameLayout root that holds four child views. inflate builds the
 * tree and hands it to bind, which finds the empty text, list, progress bar and refresh layout by
 * id, in that order. Callers use those fields and getRoot. The first id with no view ends binding
 * with a NullPointerException naming it.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class FragmentPhotoAlbumsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView albumsEmpty;

  @NonNull
  public final RecyclerView albumsList;

  @NonNull
  public final ProgressBar albumsProgress;

  /**
   * Unlike the friends page binding, the refresh layout here is a child found by id, not the root,
   * which is a FrameLayout.
   */
  @NonNull
  public final SwipeRefreshLayout albumsRefresh;

  private FragmentPhotoAlbumsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView albumsEmpty, @NonNull RecyclerView albumsList,
      @NonNull ProgressBar albumsProgress, @NonNull SwipeRefreshLayout albumsRefresh) {
    this.rootView = rootView;
    this.albumsEmpty = albumsEmpty;
    this.albumsList = albumsList;
    this.albumsProgress = albumsProgress;
    this.albumsRefresh = albumsRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoAlbumsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root's layout_ attributes from the XML are not turned
    // into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoAlbumsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_photo_albums, parent, false);
    // Attaching needs a non-null parent; passing true with null makes this call throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoAlbumsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss. For example, if albums_progress is absent, the empty text
    // and list are found, and id holds albums_progress when the break leaves the block.
    missingId: {
      id = R.id.albums_empty;
      TextView albumsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (albumsEmpty == null) {
        break missingId;
      }

      id = R.id.albums_list;
      RecyclerView albumsList = ViewBindings.findChildViewById(rootView, id);
      if (albumsList == null) {
        break missingId;
      }

      id = R.id.albums_progress;
      ProgressBar albumsProgress = ViewBindings.findChildViewById(rootView, id);
      if (albumsProgress == null) {
        break missingId;
      }

      id = R.id.albums_refresh;
      SwipeRefreshLayout albumsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (albumsRefresh == null) {
        break missingId;
      }

      // The FrameLayout cast follows the lookups, so a wrong root type shows up as
      // ClassCastException only after every child was found.
      return new FragmentPhotoAlbumsBinding((FrameLayout) rootView, albumsEmpty, albumsList,
          albumsProgress, albumsRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the missing view by resource name instead of returning a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
