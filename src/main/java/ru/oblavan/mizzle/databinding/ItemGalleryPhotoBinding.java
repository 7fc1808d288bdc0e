/*
 * Wraps the item_gallery_photo layout, whose root is a single SquareImageView. bind casts that
 * root and stores it in both the root field and galleryPhoto, so the two always refer to the same
 * view. Both inflate overloads end in bind.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.photos.SquareImageView;

public final class ItemGalleryPhotoBinding implements ViewBinding {
  @NonNull
  private final SquareImageView rootView;

  @NonNull
  public final SquareImageView galleryPhoto;

  private ItemGalleryPhotoBinding(@NonNull SquareImageView rootView,
      @NonNull SquareImageView galleryPhoto) {
    this.rootView = rootView;
    this.galleryPhoto = galleryPhoto;
  }

  @Override
  @NonNull
  public SquareImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGalleryPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater apply layout params for that
    // parent without adding the view. The addView below then attaches only on request, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.item_gallery_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryPhotoBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type throws ClassCastException here, rather than the missing-view
    // error that bindings with child lookups give.
    SquareImageView galleryPhoto = (SquareImageView) rootView;

    return new ItemGalleryPhotoBinding((SquareImageView) rootView, galleryPhoto);
  }
}
