/*
 * Holds direct references to every named view of the item_feed_post layout, whose root is a
 * CardView, so callers can reach those views without repeated lookups. Callers either use an
 * inflate overload, which creates the root and hands it to bind, or pass an already inflated root
 * straight to bind. bind looks up thirty-six child views by id in a fixed order and builds an
 * instance only once all of them are found. The first absent id aborts the whole bind with an
 * exception naming that id. Every field is final, so an instance never changes after construction,
 * while the views themselves stay part of the hierarchy under the root.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.feed.PhotoGridView;
import ru.oblavan.mizzle.ui.feed.PollView;

/**
 * Implements ViewBinding so generic code can get the root through getRoot; every public field is
 * final and set once in the private constructor.
 */
public final class ItemFeedPostBinding implements ViewBinding {
  /**
   * The layout root itself, kept private and exposed through getRoot, which returns it typed as
   * CardView rather than plain View.
   */
  @NonNull
  private final CardView rootView;

  /**
   * Non-null because bind calls the constructor only after each lookup has returned a view; the
   * same holds for every public field below.
   */
  @NonNull
  public final TextView postAuthor;

  @NonNull
  public final TextView postAvatar;

  @NonNull
  public final FrameLayout postAvatarContainer;

  @NonNull
  public final AppCompatImageView postAvatarImage;

  @NonNull
  public final LinearLayout postCommentAction;

  @NonNull
  public final AppCompatTextView postComments;

  @NonNull
  public final TextView postDate;

  @NonNull
  public final LinearLayout postLikeAction;

  @NonNull
  public final AppCompatImageView postLikeIcon;

  @NonNull
  public final AppCompatTextView postLikes;

  @NonNull
  public final LinearLayout postMetadata;

  @NonNull
  public final AppCompatImageView postMoreAction;

  @NonNull
  public final PhotoGridView postPhotos;

  @NonNull
  public final TextView postPlace;

  @NonNull
  public final PollView postPoll;

  @NonNull
  public final LinearLayout postRepost;

  @NonNull
  public final AppCompatTextView postReposts;

  @NonNull
  public final TextView postSource;

  @NonNull
  public final AppCompatImageView postSourceIcon;

  @NonNull
  public final TextView postText;

  /**
   * The profile_wall views are required like all the others, so bind fails on any layout bound
   * here that lacks one of these four ids.
   */
  @NonNull
  public final LinearLayout profileWallControls;

  @NonNull
  public final TextView profileWallCount;

  @NonNull
  public final ProgressBar profileWallProgress;

  @NonNull
  public final TabLayout profileWallTabs;

  /**
   * The repost fields repeat the post set's types for author, avatar, container, image, date,
   * metadata, photos, place, poll, source, source icon and text, but there are no like, comment,
   * repost or more-action views on this side.
   */
  @NonNull
  public final TextView repostAuthor;

  @NonNull
  public final TextView repostAvatar;

  @NonNull
  public final FrameLayout repostAvatarContainer;

  @NonNull
  public final AppCompatImageView repostAvatarImage;

  @NonNull
  public final TextView repostDate;

  @NonNull
  public final LinearLayout repostMetadata;

  @NonNull
  public final PhotoGridView repostPhotos;

  @NonNull
  public final TextView repostPlace;

  @NonNull
  public final PollView repostPoll;

  @NonNull
  public final TextView repostSource;

  @NonNull
  public final AppCompatImageView repostSourceIcon;

  @NonNull
  public final TextView repostText;

  /**
   * Private so that bind is the only way to build an instance, which is what keeps the non-null
   * guarantee on the fields; it only stores the arguments.
   */
  private ItemFeedPostBinding(@NonNull CardView rootView, @NonNull TextView postAuthor,
      @NonNull TextView postAvatar, @NonNull FrameLayout postAvatarContainer,
      @NonNull AppCompatImageView postAvatarImage, @NonNull LinearLayout postCommentAction,
      @NonNull AppCompatTextView postComments, @NonNull TextView postDate,
      @NonNull LinearLayout postLikeAction, @NonNull AppCompatImageView postLikeIcon,
      @NonNull AppCompatTextView postLikes, @NonNull LinearLayout postMetadata,
      @NonNull AppCompatImageView postMoreAction, @NonNull PhotoGridView postPhotos,
      @NonNull TextView postPlace, @NonNull PollView postPoll, @NonNull LinearLayout postRepost,
      @NonNull AppCompatTextView postReposts, @NonNull TextView postSource,
      @NonNull AppCompatImageView postSourceIcon, @NonNull TextView postText,
      @NonNull LinearLayout profileWallControls, @NonNull TextView profileWallCount,
      @NonNull ProgressBar profileWallProgress, @NonNull TabLayout profileWallTabs,
      @NonNull TextView repostAuthor, @NonNull TextView repostAvatar,
      @NonNull FrameLayout repostAvatarContainer, @NonNull AppCompatImageView repostAvatarImage,
      @NonNull TextView repostDate, @NonNull LinearLayout repostMetadata,
      @NonNull PhotoGridView repostPhotos, @NonNull TextView repostPlace, @NonNull PollView repostPoll,
      @NonNull TextView repostSource, @NonNull AppCompatImageView repostSourceIcon,
      @NonNull TextView repostText) {
    this.rootView = rootView;
    this.postAuthor = postAuthor;
    this.postAvatar = postAvatar;
    this.postAvatarContainer = postAvatarContainer;
    this.postAvatarImage = postAvatarImage;
    this.postCommentAction = postCommentAction;
    this.postComments = postComments;
    this.postDate = postDate;
    this.postLikeAction = postLikeAction;
    this.postLikeIcon = postLikeIcon;
    this.postLikes = postLikes;
    this.postMetadata = postMetadata;
    this.postMoreAction = postMoreAction;
    this.postPhotos = postPhotos;
    this.postPlace = postPlace;
    this.postPoll = postPoll;
    this.postRepost = postRepost;
    this.postReposts = postReposts;
    this.postSource = postSource;
    this.postSourceIcon = postSourceIcon;
    this.postText = postText;
    this.profileWallControls = profileWallControls;
    this.profileWallCount = profileWallCount;
    this.profileWallProgress = profileWallProgress;
    this.profileWallTabs = profileWallTabs;
    this.repostAuthor = repostAuthor;
    this.repostAvatar = repostAvatar;
    this.repostAvatarContainer = repostAvatarContainer;
    this.repostAvatarImage = repostAvatarImage;
    this.repostDate = repostDate;
    this.repostMetadata = repostMetadata;
    this.repostPhotos = repostPhotos;
    this.repostPlace = repostPlace;
    this.repostPoll = repostPoll;
    this.repostSource = repostSource;
    this.repostSourceIcon = repostSourceIcon;
    this.repostText = repostText;
  }

  /**
   * Returns the exact view given to bind, so a binding made through inflate returns the freshly
   * inflated card, not the parent it was added to.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so nothing is attached, and LayoutInflater ignores the root's
   * layout_ attributes because it has no parent to build layout params from.
   */
  @NonNull
  public static ItemFeedPostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent supplies layout params for the new root, and the root is attached by hand only when
   * asked. The precondition is that parent must be non-null whenever attachToParent is true,
   * because addView is then called on it.
   */
  @NonNull
  public static ItemFeedPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false because LayoutInflater would otherwise return the parent
    // instead of the new root, and bind would then receive the parent rather than the card.
    View root = inflater.inflate(R.layout.item_feed_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a lookup fails the new view has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Resolves all thirty-six views and wraps them. It throws NullPointerException for the first id
   * not found and ClassCastException if rootView is not a CardView. ViewBindings.findChildViewById
   * searches the root's children, not the root itself.
   */
  @NonNull
  public static ItemFeedPostBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the error path after the block can still read the
    // id of the lookup that failed.
    int id;
    // Each check below either continues or breaks out of this block. Only reaching the return
    // inside the block produces a binding, so every break lands on the error path.
    missingId: {
      // Lookups run in alphabetical order of id name, and that order decides which id is reported
      // when several are missing. For example, if both post_place and repost_text are absent, id
      // stops at post_place and only that name appears in the message.
      id = R.id.post_author;
      TextView postAuthor = ViewBindings.findChildViewById(rootView, id);
      if (postAuthor == null) {
        break missingId;
      }

      id = R.id.post_avatar;
      TextView postAvatar = ViewBindings.findChildViewById(rootView, id);
      if (postAvatar == null) {
        break missingId;
      }

      id = R.id.post_avatar_container;
      FrameLayout postAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (postAvatarContainer == null) {
        break missingId;
      }

      id = R.id.post_avatar_image;
      AppCompatImageView postAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (postAvatarImage == null) {
        break missingId;
      }

      id = R.id.post_comment_action;
      LinearLayout postCommentAction = ViewBindings.findChildViewById(rootView, id);
      if (postCommentAction == null) {
        break missingId;
      }

      id = R.id.post_comments;
      AppCompatTextView postComments = ViewBindings.findChildViewById(rootView, id);
      if (postComments == null) {
        break missingId;
      }

      id = R.id.post_date;
      TextView postDate = ViewBindings.findChildViewById(rootView, id);
      if (postDate == null) {
        break missingId;
      }

      id = R.id.post_like_action;
      LinearLayout postLikeAction = ViewBindings.findChildViewById(rootView, id);
      if (postLikeAction == null) {
        break missingId;
      }

      id = R.id.post_like_icon;
      AppCompatImageView postLikeIcon = ViewBindings.findChildViewById(rootView, id);
      if (postLikeIcon == null) {
        break missingId;
      }

      id = R.id.post_likes;
      AppCompatTextView postLikes = ViewBindings.findChildViewById(rootView, id);
      if (postLikes == null) {
        break missingId;
      }

      id = R.id.post_metadata;
      LinearLayout postMetadata = ViewBindings.findChildViewById(rootView, id);
      if (postMetadata == null) {
        break missingId;
      }

      id = R.id.post_more_action;
      AppCompatImageView postMoreAction = ViewBindings.findChildViewById(rootView, id);
      if (postMoreAction == null) {
        break missingId;
      }

      id = R.id.post_photos;
      PhotoGridView postPhotos = ViewBindings.findChildViewById(rootView, id);
      if (postPhotos == null) {
        break missingId;
      }

      id = R.id.post_place;
      TextView postPlace = ViewBindings.findChildViewById(rootView, id);
      if (postPlace == null) {
        break missingId;
      }

      id = R.id.post_poll;
      PollView postPoll = ViewBindings.findChildViewById(rootView, id);
      if (postPoll == null) {
        break missingId;
      }

      id = R.id.post_repost;
      LinearLayout postRepost = ViewBindings.findChildViewById(rootView, id);
      if (postRepost == null) {
        break missingId;
      }

      id = R.id.post_reposts;
      AppCompatTextView postReposts = ViewBindings.findChildViewById(rootView, id);
      if (postReposts == null) {
        break missingId;
      }

      id = R.id.post_source;
      TextView postSource = ViewBindings.findChildViewById(rootView, id);
      if (postSource == null) {
        break missingId;
      }

      id = R.id.post_source_icon;
      AppCompatImageView postSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (postSourceIcon == null) {
        break missingId;
      }

      id = R.id.post_text;
      TextView postText = ViewBindings.findChildViewById(rootView, id);
      if (postText == null) {
        break missingId;
      }

      id = R.id.profile_wall_controls;
      LinearLayout profileWallControls = ViewBindings.findChildViewById(rootView, id);
      if (profileWallControls == null) {
        break missingId;
      }

      id = R.id.profile_wall_count;
      TextView profileWallCount = ViewBindings.findChildViewById(rootView, id);
      if (profileWallCount == null) {
        break missingId;
      }

      id = R.id.profile_wall_progress;
      ProgressBar profileWallProgress = ViewBindings.findChildViewById(rootView, id);
      if (profileWallProgress == null) {
        break missingId;
      }

      id = R.id.profile_wall_tabs;
      TabLayout profileWallTabs = ViewBindings.findChildViewById(rootView, id);
      if (profileWallTabs == null) {
        break missingId;
      }

      id = R.id.repost_author;
      TextView repostAuthor = ViewBindings.findChildViewById(rootView, id);
      if (repostAuthor == null) {
        break missingId;
      }

      id = R.id.repost_avatar;
      TextView repostAvatar = ViewBindings.findChildViewById(rootView, id);
      if (repostAvatar == null) {
        break missingId;
      }

      id = R.id.repost_avatar_container;
      FrameLayout repostAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (repostAvatarContainer == null) {
        break missingId;
      }

      id = R.id.repost_avatar_image;
      AppCompatImageView repostAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (repostAvatarImage == null) {
        break missingId;
      }

      id = R.id.repost_date;
      TextView repostDate = ViewBindings.findChildViewById(rootView, id);
      if (repostDate == null) {
        break missingId;
      }

      id = R.id.repost_metadata;
      LinearLayout repostMetadata = ViewBindings.findChildViewById(rootView, id);
      if (repostMetadata == null) {
        break missingId;
      }

      id = R.id.repost_photos;
      PhotoGridView repostPhotos = ViewBindings.findChildViewById(rootView, id);
      if (repostPhotos == null) {
        break missingId;
      }

      id = R.id.repost_place;
      TextView repostPlace = ViewBindings.findChildViewById(rootView, id);
      if (repostPlace == null) {
        break missingId;
      }

      id = R.id.repost_poll;
      PollView repostPoll = ViewBindings.findChildViewById(rootView, id);
      if (repostPoll == null) {
        break missingId;
      }

      id = R.id.repost_source;
      TextView repostSource = ViewBindings.findChildViewById(rootView, id);
      if (repostSource == null) {
        break missingId;
      }

      id = R.id.repost_source_icon;
      AppCompatImageView repostSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (repostSourceIcon == null) {
        break missingId;
      }

      id = R.id.repost_text;
      TextView repostText = ViewBindings.findChildViewById(rootView, id);
      if (repostText == null) {
        break missingId;
      }

      // The cast comes last, after every lookup has succeeded. A layout that has all the children
      // but a root other than CardView therefore reaches this line and fails with
      // ClassCastException rather than the missing-id error.
      return new ItemFeedPostBinding((CardView) rootView, postAuthor, postAvatar,
          postAvatarContainer, postAvatarImage, postCommentAction, postComments, postDate,
          postLikeAction, postLikeIcon, postLikes, postMetadata, postMoreAction, postPhotos,
          postPlace, postPoll, postRepost, postReposts, postSource, postSourceIcon, postText,
          profileWallControls, profileWallCount, profileWallProgress, profileWallTabs, repostAuthor,
          repostAvatar, repostAvatarContainer, repostAvatarImage, repostDate, repostMetadata,
          repostPhotos, repostPlace, repostPoll, repostSource, repostSourceIcon, repostText);
    }
    // Turns the numeric id into its full resource name for the message; Resources.getResourceName
    // throws NotFoundException instead if the id is unknown to rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a plain NullPointerException for an incomplete layout, and any views found
    // before the failure are discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
