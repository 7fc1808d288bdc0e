/*
 * Binds the feed screen: a swipe-refresh list, a progress bar, an empty text and an included
 * error-state layout, all under a FrameLayout root. inflate builds the layout and hands the root
 * to bind. bind looks up five views by id in order and wraps the error-state one in a
 * ViewMd1ErrorStateBinding. It throws naming the first id it can't find.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class FragmentFeedBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView feedEmpty;

    /**
     * A nested binding, so callers reach the views inside the included error-state layout through
     * its fields.
     */
    public final ViewMd1ErrorStateBinding feedErrorState;

    public final RecyclerView feedList;

    public final ProgressBar feedProgress;

    public final SwipeRefreshLayout feedRefresh;

    private FragmentFeedBinding(FrameLayout rootView, TextView feedEmpty,
            ViewMd1ErrorStateBinding feedErrorState, RecyclerView feedList, ProgressBar feedProgress,
            SwipeRefreshLayout feedRefresh) {
        this.rootView = rootView;
        this.feedEmpty = feedEmpty;
        this.feedErrorState = feedErrorState;
        this.feedList = feedList;
        this.feedProgress = feedProgress;
        this.feedRefresh = feedRefresh;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so bind receives the inflated root rather than parent; parent only
        // supplies layout parameters and must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_feed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentFeedBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        missingId: {
            // id is set before each lookup so a break leaves the failing one. For example, if
            // feed_empty is found but feed_error_state is not, the message names feed_error_state
            // and the later ids are never checked.
            id = R.id.feed_empty;
            TextView feedEmpty = ViewBindings.findChildViewById(rootView, id);
            if (feedEmpty == null) {
                break missingId;
            }

            id = R.id.feed_error_state;
            View feedErrorState = ViewBindings.findChildViewById(rootView, id);
            if (feedErrorState == null) {
                break missingId;
            }
            // Only the include's root is null-checked here; the views inside it are bound by
            // ViewMd1ErrorStateBinding.bind before the remaining lookups run.
            ViewMd1ErrorStateBinding binding_feedErrorState = ViewMd1ErrorStateBinding.bind(feedErrorState);

            id = R.id.feed_list;
            RecyclerView feedList = ViewBindings.findChildViewById(rootView, id);
            if (feedList == null) {
                break missingId;
            }

            id = R.id.feed_progress;
            ProgressBar feedProgress = ViewBindings.findChildViewById(rootView, id);
            if (feedProgress == null) {
                break missingId;
            }

            id = R.id.feed_refresh;
            SwipeRefreshLayout feedRefresh = ViewBindings.findChildViewById(rootView, id);
            if (feedRefresh == null) {
                break missingId;
            }

            // Reached only after all five lookups succeed; the cast throws ClassCastException if
            // the root is not a FrameLayout.
            return new FragmentFeedBinding((FrameLayout) rootView, feedEmpty, binding_feedErrorState,
                    feedList, feedProgress, feedRefresh);
        }
        // Converts the failing numeric id into its resource name so the exception says which view
        // is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
