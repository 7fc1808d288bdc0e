/*
 * Binds the post comments screen: a composer field, emoji and send buttons, the comment list and a
 * toolbar, all under a LinearLayout root. inflate builds the layout and passes its root to bind.
 * bind looks up five child views by id in order, throws naming the first one missing, and
 * otherwise builds the binding. The root also serves as postCommentsSurface.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ActivityPostCommentsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText commentComposer;

    public final AppCompatImageButton commentEmoji;

    public final AppCompatImageButton commentSend;

    public final RecyclerView commentsList;

    public final Toolbar commentsToolbar;

    /**
     * Same object as rootView; bind takes it from the root rather than looking it up, so it can
     * never be reported missing.
     */
    public final LinearLayout postCommentsSurface;

    private ActivityPostCommentsBinding(LinearLayout rootView, EditText commentComposer,
            AppCompatImageButton commentEmoji, AppCompatImageButton commentSend,
            RecyclerView commentsList, Toolbar commentsToolbar, LinearLayout postCommentsSurface) {
        this.rootView = rootView;
        this.commentComposer = commentComposer;
        this.commentEmoji = commentEmoji;
        this.commentSend = commentSend;
        this.commentsList = commentsList;
        this.commentsToolbar = commentsToolbar;
        this.postCommentsSurface = postCommentsSurface;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPostCommentsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPostCommentsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that bind receives the inflated root, not parent; parent
        // only shapes the root's layout parameters.
        View root = inflater.inflate(R.layout.activity_post_comments, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPostCommentsBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        missingId: {
            // id is set before each lookup so a break leaves the failing id behind. With
            // comment_send absent, for example, the composer and emoji lookups pass and the
            // exception names comment_send.
            id = R.id.comment_composer;
            EditText commentComposer = ViewBindings.findChildViewById(rootView, id);
            if (commentComposer == null) {
                break missingId;
            }

            id = R.id.comment_emoji;
            AppCompatImageButton commentEmoji = ViewBindings.findChildViewById(rootView, id);
            if (commentEmoji == null) {
                break missingId;
            }

            id = R.id.comment_send;
            AppCompatImageButton commentSend = ViewBindings.findChildViewById(rootView, id);
            if (commentSend == null) {
                break missingId;
            }

            id = R.id.comments_list;
            RecyclerView commentsList = ViewBindings.findChildViewById(rootView, id);
            if (commentsList == null) {
                break missingId;
            }

            id = R.id.comments_toolbar;
            Toolbar commentsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (commentsToolbar == null) {
                break missingId;
            }

            // Taken by cast rather than by lookup. If rootView is not a LinearLayout this throws
            // ClassCastException, which can only happen after the five lookups succeed.
            LinearLayout postCommentsSurface = (LinearLayout) rootView;

            return new ActivityPostCommentsBinding((LinearLayout) rootView, commentComposer,
                    commentEmoji, commentSend, commentsList, commentsToolbar, postCommentsSurface);
        }
        // Converts the failing numeric id into its resource name for the message; the
        // NullPointerException keeps any partial binding from reaching callers.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
