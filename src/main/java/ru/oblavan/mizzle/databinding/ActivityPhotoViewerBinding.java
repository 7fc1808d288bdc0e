/*
 * Holds direct, typed references to the views of the photo viewer layout, so callers use fields
 * instead of repeated lookups. Callers get an instance from inflate, which builds the layout and
 * hands its root to bind, or from bind alone for a view tree built elsewhere. bind looks up
 * sixteen child views by id in a fixed order. It then either passes all of them to the private
 * constructor or throws on the first one it can't find. The root itself becomes the FrameLayout
 * that getRoot returns.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.photo.PhotoTransitionView;
import ru.oblavan.mizzle.ui.photo.SwipeDismissViewPager;

/**
 * Every public field is final and set once by the constructor, so a binding never changes which
 * views it points to; to cover a new view tree, call bind again and use the new instance.
 */
public final class ActivityPhotoViewerBinding implements ViewBinding {
    /**
     * Typed as FrameLayout because bind casts the root to that type; getRoot hands back this same
     * object.
     */
    private final FrameLayout rootView;

    public final View photoBackdrop;

    public final LinearLayout photoBottomBar;

    public final LinearLayout photoCommentAction;

    public final AppCompatImageView photoCommentIcon;

    public final TextView photoComments;

    public final FrameLayout photoContent;

    public final LinearLayout photoLikeAction;

    public final AppCompatImageView photoLikeIcon;

    public final TextView photoLikes;

    public final SwipeDismissViewPager photoPager;

    public final LinearLayout photoRepostAction;

    public final AppCompatImageView photoRepostIcon;

    public final TextView photoReposts;

    public final ImageView photoSourceSnapshot;

    public final Toolbar photoToolbar;

    public final PhotoTransitionView photoTransition;

    /**
     * Private, so the only way in is bind, which reaches this constructor only after every lookup
     * returned a non-null view; none of the fields can therefore hold null.
     */
    private ActivityPhotoViewerBinding(FrameLayout rootView, View photoBackdrop,
            LinearLayout photoBottomBar, LinearLayout photoCommentAction,
            AppCompatImageView photoCommentIcon, TextView photoComments, FrameLayout photoContent,
            LinearLayout photoLikeAction, AppCompatImageView photoLikeIcon, TextView photoLikes,
            SwipeDismissViewPager photoPager, LinearLayout photoRepostAction,
            AppCompatImageView photoRepostIcon, TextView photoReposts, ImageView photoSourceSnapshot,
            Toolbar photoToolbar, PhotoTransitionView photoTransition) {
        this.rootView = rootView;
        this.photoBackdrop = photoBackdrop;
        this.photoBottomBar = photoBottomBar;
        this.photoCommentAction = photoCommentAction;
        this.photoCommentIcon = photoCommentIcon;
        this.photoComments = photoComments;
        this.photoContent = photoContent;
        this.photoLikeAction = photoLikeAction;
        this.photoLikeIcon = photoLikeIcon;
        this.photoLikes = photoLikes;
        this.photoPager = photoPager;
        this.photoRepostAction = photoRepostAction;
        this.photoRepostIcon = photoRepostIcon;
        this.photoReposts = photoReposts;
        this.photoSourceSnapshot = photoSourceSnapshot;
        this.photoToolbar = photoToolbar;
        this.photoTransition = photoTransition;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPhotoViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's layout attributes get no container to apply to
        // and nothing is attached; the caller must add getRoot() to a view tree itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPhotoViewerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here. When parent is given, it only supplies layout
        // parameters for the root, and attaching is done separately below. That way bind always
        // receives the inflated root rather than the parent, which LayoutInflater would return
        // when attaching.
        View root = inflater.inflate(R.layout.activity_photo_viewer, parent, false);
        // When attachToParent is true, parent must be non-null; the one-argument inflate never
        // takes this branch.
        if (attachToParent) {
            parent.addView(root);
        }
        // The views were just inflated from the matching layout, yet bind still checks each id, so
        // a layout lacking one of them fails here rather than later.
        return bind(root);
    }

    @NonNull
    public static ActivityPhotoViewerBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        // The labelled block lets each failed lookup jump straight to the error report after it;
        // reaching the return inside the block means every view was found.
        missingId: {
            // id is assigned before each lookup so that, after a break, it still holds the id that
            // failed. For example, if photo_backdrop through photo_likes are found but photo_pager
            // is not, the break leaves id equal to R.id.photo_pager and the exception names it.
            id = R.id.photo_backdrop;
            // A null result means no view with this id was found under rootView, and the block is
            // left at once without checking the remaining ids.
            View photoBackdrop = ViewBindings.findChildViewById(rootView, id);
            if (photoBackdrop == null) {
                break missingId;
            }

            id = R.id.photo_bottom_bar;
            LinearLayout photoBottomBar = ViewBindings.findChildViewById(rootView, id);
            if (photoBottomBar == null) {
                break missingId;
            }

            id = R.id.photo_comment_action;
            LinearLayout photoCommentAction = ViewBindings.findChildViewById(rootView, id);
            if (photoCommentAction == null) {
                break missingId;
            }

            id = R.id.photo_comment_icon;
            AppCompatImageView photoCommentIcon = ViewBindings.findChildViewById(rootView, id);
            if (photoCommentIcon == null) {
                break missingId;
            }

            id = R.id.photo_comments;
            TextView photoComments = ViewBindings.findChildViewById(rootView, id);
            if (photoComments == null) {
                break missingId;
            }

            id = R.id.photo_content;
            FrameLayout photoContent = ViewBindings.findChildViewById(rootView, id);
            if (photoContent == null) {
                break missingId;
            }

            id = R.id.photo_like_action;
            LinearLayout photoLikeAction = ViewBindings.findChildViewById(rootView, id);
            if (photoLikeAction == null) {
                break missingId;
            }

            id = R.id.photo_like_icon;
            AppCompatImageView photoLikeIcon = ViewBindings.findChildViewById(rootView, id);
            if (photoLikeIcon == null) {
                break missingId;
            }

            id = R.id.photo_likes;
            TextView photoLikes = ViewBindings.findChildViewById(rootView, id);
            if (photoLikes == null) {
                break missingId;
            }

            id = R.id.photo_pager;
            SwipeDismissViewPager photoPager = ViewBindings.findChildViewById(rootView, id);
            if (photoPager == null) {
                break missingId;
            }

            id = R.id.photo_repost_action;
            LinearLayout photoRepostAction = ViewBindings.findChildViewById(rootView, id);
            if (photoRepostAction == null) {
                break missingId;
            }

            id = R.id.photo_repost_icon;
            AppCompatImageView photoRepostIcon = ViewBindings.findChildViewById(rootView, id);
            if (photoRepostIcon == null) {
                break missingId;
            }

            id = R.id.photo_reposts;
            TextView photoReposts = ViewBindings.findChildViewById(rootView, id);
            if (photoReposts == null) {
                break missingId;
            }

            id = R.id.photo_source_snapshot;
            ImageView photoSourceSnapshot = ViewBindings.findChildViewById(rootView, id);
            if (photoSourceSnapshot == null) {
                break missingId;
            }

            id = R.id.photo_toolbar;
            Toolbar photoToolbar = ViewBindings.findChildViewById(rootView, id);
            if (photoToolbar == null) {
                break missingId;
            }

            id = R.id.photo_transition;
            PhotoTransitionView photoTransition = ViewBindings.findChildViewById(rootView, id);
            if (photoTransition == null) {
                break missingId;
            }

            // Reached only once all sixteen lookups succeed. The cast throws ClassCastException if
            // rootView is not a FrameLayout, and because it comes after the lookups, a missing
            // view is always reported first.
            return new ActivityPhotoViewerBinding((FrameLayout) rootView, photoBackdrop,
                    photoBottomBar, photoCommentAction, photoCommentIcon, photoComments,
                    photoContent, photoLikeAction, photoLikeIcon, photoLikes, photoPager,
                    photoRepostAction, photoRepostIcon, photoReposts, photoSourceSnapshot,
                    photoToolbar, photoTransition);
        }
        // getResourceName turns the numeric id into a readable name of the form package:id/entry,
        // so the message shows which layout view is absent rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a binding with missing
        // views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
