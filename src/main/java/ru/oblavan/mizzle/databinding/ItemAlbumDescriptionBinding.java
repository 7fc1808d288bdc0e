/*
 * Binds item_album_description, whose whole layout is a single TextView. inflate builds that view,
 * and bind wraps it without any id lookup, so albumDescription and getRoot return the same view.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.oblavan.mizzle.R;

public final class ItemAlbumDescriptionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView albumDescription;

  private ItemAlbumDescriptionBinding(@NonNull TextView rootView,
      @NonNull TextView albumDescription) {
    this.rootView = rootView;
    this.albumDescription = albumDescription;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_album_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumDescriptionBinding bind(@NonNull View rootView) {
    // Needed because no lookup touches rootView here, and a cast of null succeeds; without this
    // check, a null root would give a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the description view; a root that is not a TextView throws
    // ClassCastException here.
    TextView albumDescription = (TextView) rootView;

    return new ItemAlbumDescriptionBinding((TextView) rootView, albumDescription);
  }
}
