/*
 * Wraps the item_post_comment layout: a RelativeLayout root with thirteen required child views.
 * These are six TextViews, two AppCompatImageViews, two LinearLayouts, one FrameLayout, one
 * PhotoGridView and one plain View. inflate creates the tree and passes its root to bind. bind
 * resolves every child by id in alphabetical order and builds the binding only when all thirteen
 * are found; otherwise it throws naming the first absent id. Adding a view means a new field,
 * constructor parameter, lookup and constructor argument, all kept in matching order.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.feed.PhotoGridView;

public final class ItemPostCommentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView commentAuthor;

  @NonNull
  public final TextView commentAvatar;

  @NonNull
  public final FrameLayout commentAvatarContainer;

  @NonNull
  public final AppCompatImageView commentAvatarImage;

  @NonNull
  public final LinearLayout commentContent;

  @NonNull
  public final TextView commentDate;

  @NonNull
  public final View commentDivider;

  @NonNull
  public final LinearLayout commentLikeAction;

  @NonNull
  public final TextView commentLikeCount;

  @NonNull
  public final AppCompatImageView commentLikeIcon;

  /**
   * The view found for comment_photos must be a PhotoGridView or a subclass, or bind throws
   * ClassCastException at the lookup.
   */
  @NonNull
  public final PhotoGridView commentPhotos;

  @NonNull
  public final TextView commentReply;

  @NonNull
  public final TextView commentText;

  /**
   * Parameters follow the same order as the lookups in bind, and bind passes them positionally.
   * Because several share a type, such as the six TextViews, a reordered argument still compiles
   * but binds the wrong view to a field.
   */
  private ItemPostCommentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView commentAuthor, @NonNull TextView commentAvatar,
      @NonNull FrameLayout commentAvatarContainer,
      @NonNull AppCompatImageView commentAvatarImage, @NonNull LinearLayout commentContent,
      @NonNull TextView commentDate, @NonNull View commentDivider,
      @NonNull LinearLayout commentLikeAction, @NonNull TextView commentLikeCount,
      @NonNull AppCompatImageView commentLikeIcon, @NonNull PhotoGridView commentPhotos,
      @NonNull TextView commentReply, @NonNull TextView commentText) {
    this.rootView = rootView;
    this.commentAuthor = commentAuthor;
    this.commentAvatar = commentAvatar;
    this.commentAvatarContainer = commentAvatarContainer;
    this.commentAvatarImage = commentAvatarImage;
    this.commentContent = commentContent;
    this.commentDate = commentDate;
    this.commentDivider = commentDivider;
    this.commentLikeAction = commentLikeAction;
    this.commentLikeCount = commentLikeCount;
    this.commentLikeIcon = commentLikeIcon;
    this.commentPhotos = commentPhotos;
    this.commentReply = commentReply;
    this.commentText = commentText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is left to the addView below so it happens
    // only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.item_post_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostCommentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.comment_author;
      // Lookups stop at the first failure. If both comment_date (sixth) and comment_text
      // (thirteenth) were absent, only comment_date would be reported, because comment_text is
      // never searched.
      TextView commentAuthor = ViewBindings.findChildViewById(rootView, id);
      if (commentAuthor == null) {
        break missingId;
      }

      id = R.id.comment_avatar;
      // comment_avatar is bound as a TextView and is a separate required view from
      // comment_avatar_image, looked up two steps later.
      TextView commentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatar == null) {
        break missingId;
      }

      id = R.id.comment_avatar_container;
      FrameLayout commentAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatarContainer == null) {
        break missingId;
      }

      id = R.id.comment_avatar_image;
      AppCompatImageView commentAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatarImage == null) {
        break missingId;
      }

      id = R.id.comment_content;
      LinearLayout commentContent = ViewBindings.findChildViewById(rootView, id);
      if (commentContent == null) {
        break missingId;
      }

      id = R.id.comment_date;
      TextView commentDate = ViewBindings.findChildViewById(rootView, id);
      if (commentDate == null) {
        break missingId;
      }

      id = R.id.comment_divider;
      // The local is declared as View, so whatever class the layout uses for comment_divider is
      // accepted.
      View commentDivider = ViewBindings.findChildViewById(rootView, id);
      if (commentDivider == null) {
        break missingId;
      }

      id = R.id.comment_like_action;
      LinearLayout commentLikeAction = ViewBindings.findChildViewById(rootView, id);
      if (commentLikeAction == null) {
        break missingId;
      }

      id = R.id.comment_like_count;
      TextView commentLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (commentLikeCount == null) {
        break missingId;
      }

      id = R.id.comment_like_icon;
      AppCompatImageView commentLikeIcon = ViewBindings.findChildViewById(rootView, id);
      if (commentLikeIcon == null) {
        break missingId;
      }

      id = R.id.comment_photos;
      PhotoGridView commentPhotos = ViewBindings.findChildViewById(rootView, id);
      if (commentPhotos == null) {
        break missingId;
      }

      id = R.id.comment_reply;
      TextView commentReply = ViewBindings.findChildViewById(rootView, id);
      if (commentReply == null) {
        break missingId;
      }

      id = R.id.comment_text;
      TextView commentText = ViewBindings.findChildViewById(rootView, id);
      if (commentText == null) {
        break missingId;
      }

      // The RelativeLayout cast of the root is the last check and fails only after all thirteen
      // lookups pass.
      return new ItemPostCommentBinding((RelativeLayout) rootView, commentAuthor, commentAvatar,
          commentAvatarContainer, commentAvatarImage, commentContent, commentDate, commentDivider,
          commentLikeAction, commentLikeCount, commentLikeIcon, commentPhotos, commentReply,
          commentText);
    }
    // id still holds the value assigned just before the failed lookup, so the message names
    // exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
