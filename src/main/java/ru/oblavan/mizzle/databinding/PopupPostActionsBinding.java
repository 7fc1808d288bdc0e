/*
 * Wraps the popup_post_actions layout: a FrameLayout root with a single AppCompatButton child
 * found by id. Both inflate overloads end in bind. bind either returns a binding holding the root
 * and that button, or throws naming the missing id.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class PopupPostActionsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton postCopyLink;

  private PopupPostActionsBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton postCopyLink) {
    this.rootView = rootView;
    this.postCopyLink = postCopyLink;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupPostActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupPostActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. With the one-argument overload, parent is
    // null and the view stays detached until the caller adds it.
    View root = inflater.inflate(R.layout.popup_post_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupPostActionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.post_copy_link;
      // With just one required view, leaving the block early always means post_copy_link was not
      // found. A view of another class with that id throws ClassCastException here instead.
      AppCompatButton postCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (postCopyLink == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another root type fails this cast even though the button
      // was found.
      return new PopupPostActionsBinding((FrameLayout) rootView, postCopyLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
