/*
 * Wraps the item_photo_album layout: a CardView root holding two text views and an image view.
 * inflate builds the view tree and passes its root to bind. bind resolves the three children by id
 * in a fixed order and stops with an error naming the first one it cannot find. On success, every
 * field is set once in the private constructor and never reassigned.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ItemPhotoAlbumBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView albumCount;

  @NonNull
  public final AppCompatImageView albumCover;

  @NonNull
  public final TextView albumTitle;

  private ItemPhotoAlbumBinding(@NonNull CardView rootView, @NonNull TextView albumCount,
      @NonNull AppCompatImageView albumCover, @NonNull TextView albumTitle) {
    this.rootView = rootView;
    this.albumCount = albumCount;
    this.albumCover = albumCover;
    this.albumTitle = albumTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left unattached and gets no parent-derived layout params; the
    // caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_photo_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoAlbumBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.album_count;
      // Each step reassigns id before searching, which keeps id in step with the view being
      // checked so the error below names the right one.
      TextView albumCount = ViewBindings.findChildViewById(rootView, id);
      if (albumCount == null) {
        break missingId;
      }

      id = R.id.album_cover;
      AppCompatImageView albumCover = ViewBindings.findChildViewById(rootView, id);
      if (albumCover == null) {
        break missingId;
      }

      id = R.id.album_title;
      TextView albumTitle = ViewBindings.findChildViewById(rootView, id);
      if (albumTitle == null) {
        break missingId;
      }

      // Runs only once all three lookups have found views; the root must also be a CardView, or
      // this cast throws ClassCastException.
      return new ItemPhotoAlbumBinding((CardView) rootView, albumCount, albumCover, albumTitle);
    }
    // getResourceName turns the numeric id into its full resource name. For example, a missing
    // album_cover is reported by that name rather than by its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
