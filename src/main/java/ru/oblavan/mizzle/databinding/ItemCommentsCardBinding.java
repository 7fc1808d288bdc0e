/*
 * Binds item_comments_card, a CardView root holding a container and a title. inflate builds the
 * tree from the layout and passes it to bind, which finds the container and then the title by id.
 * Callers use the two fields and getRoot. A missing id makes bind throw a NullPointerException
 * naming it.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ItemCommentsCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout commentsContainer;

  @NonNull
  public final TextView commentsSectionTitle;

  private ItemCommentsCardBinding(@NonNull CardView rootView,
      @NonNull LinearLayout commentsContainer, @NonNull TextView commentsSectionTitle) {
    this.rootView = rootView;
    this.commentsContainer = commentsContainer;
    this.commentsSectionTitle = commentsSectionTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentsCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot turn the card's layout_ attributes from the XML into
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommentsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_comments_card, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent makes this call throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentsCardBinding bind(@NonNull View rootView) {
    int id;
    // Two lookups in order: if comments_container is absent, the break comes before the title is
    // looked up, so the message names comments_container even when the title is missing too.
    missingId: {
      id = R.id.comments_container;
      LinearLayout commentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentsContainer == null) {
        break missingId;
      }

      id = R.id.comments_section_title;
      TextView commentsSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (commentsSectionTitle == null) {
        break missingId;
      }

      // The root must be a CardView; this cast runs only after both children were found, and
      // otherwise throws ClassCastException.
      return new ItemCommentsCardBinding((CardView) rootView, commentsContainer,
          commentsSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Ends binding with the resource name of the missing view, so callers never get a binding with
    // a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
