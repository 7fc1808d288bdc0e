/*
 * Binds the view_md1_error_state layout, whose root is a LinearLayout, to typed fields for its
 * message TextView and its retry FrameLayout. Both inflate overloads end in bind, which looks up
 * each required child by ID and builds the binding only when both are found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ViewMd1ErrorStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView md1ErrorMessage;

  @NonNull
  public final FrameLayout md1ErrorRetry;

  private ViewMd1ErrorStateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView md1ErrorMessage, @NonNull FrameLayout md1ErrorRetry) {
    this.rootView = rootView;
    this.md1ErrorMessage = md1ErrorMessage;
    this.md1ErrorRetry = md1ErrorRetry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMd1ErrorStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMd1ErrorStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToParent false, so the parent only supplies layout
    // params; it is added explicitly below, which means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_md1_error_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMd1ErrorStateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first missing view, and the exception message names that exact resource.
    missingId: {
      id = R.id.md1_error_message;
      TextView md1ErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (md1ErrorMessage == null) {
        break missingId;
      }

      id = R.id.md1_error_retry;
      FrameLayout md1ErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (md1ErrorRetry == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; binding any other root type throws
      // ClassCastException here.
      return new ViewMd1ErrorStateBinding((LinearLayout) rootView, md1ErrorMessage,
          md1ErrorRetry);
    }
    // Reached only when a required child lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
