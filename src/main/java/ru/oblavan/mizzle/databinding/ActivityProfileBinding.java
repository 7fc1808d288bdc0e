/*
 * Binds the profile screen, whose DrawerLayout root holds a toolbar, a swipe-refresh list, a
 * progress bar, a surface layout and an included error-state layout. inflate builds the layout and
 * passes its root to bind. bind first casts the root, then looks up six views by id in a fixed
 * order. The error-state view is wrapped in its own ViewMd1ErrorStateBinding, and bind throws
 * naming the first id it can't find.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class ActivityProfileBinding implements ViewBinding {
    private final DrawerLayout rootView;

    /**
     * Same object as rootView, exposed under a second name, so getRoot() and this field are
     * interchangeable.
     */
    public final DrawerLayout profileDrawerLayout;

    /**
     * A nested binding rather than a plain view: its fields reach the views inside the included
     * error-state layout.
     */
    public final ViewMd1ErrorStateBinding profileErrorState;

    public final RecyclerView profileList;

    public final ProgressBar profileProgress;

    public final SwipeRefreshLayout profileRefresh;

    public final LinearLayout profileSurface;

    public final Toolbar profileToolbar;

    private ActivityProfileBinding(DrawerLayout rootView, DrawerLayout profileDrawerLayout,
            ViewMd1ErrorStateBinding profileErrorState, RecyclerView profileList,
            ProgressBar profileProgress, SwipeRefreshLayout profileRefresh,
            LinearLayout profileSurface, Toolbar profileToolbar) {
        this.rootView = rootView;
        this.profileDrawerLayout = profileDrawerLayout;
        this.profileErrorState = profileErrorState;
        this.profileList = profileList;
        this.profileProgress = profileProgress;
        this.profileRefresh = profileRefresh;
        this.profileSurface = profileSurface;
        this.profileToolbar = profileToolbar;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so bind gets the inflated root; parent, if given, only provides
        // layout parameters.
        View root = inflater.inflate(R.layout.activity_profile, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProfileBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        missingId: {
            // Cast before any lookup: a root that is not a DrawerLayout fails with
            // ClassCastException at once, before any id is checked, unlike bindings that cast at
            // the end.
            DrawerLayout profileDrawerLayout = (DrawerLayout) rootView;

            // Each id is stored before its lookup so a break reports that id. For example, if
            // profile_error_state and profile_list exist but profile_progress does not, the
            // message names profile_progress.
            id = R.id.profile_error_state;
            View profileErrorState = ViewBindings.findChildViewById(rootView, id);
            if (profileErrorState == null) {
                break missingId;
            }
            // The included root is found and null-checked first, so a missing include is reported
            // as profile_error_state; checks on the views inside it are left to
            // ViewMd1ErrorStateBinding.bind.
            ViewMd1ErrorStateBinding binding_profileErrorState = ViewMd1ErrorStateBinding.bind(profileErrorState);

            id = R.id.profile_list;
            RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
            if (profileList == null) {
                break missingId;
            }

            id = R.id.profile_progress;
            ProgressBar profileProgress = ViewBindings.findChildViewById(rootView, id);
            if (profileProgress == null) {
                break missingId;
            }

            id = R.id.profile_refresh;
            SwipeRefreshLayout profileRefresh = ViewBindings.findChildViewById(rootView, id);
            if (profileRefresh == null) {
                break missingId;
            }

            id = R.id.profile_surface;
            LinearLayout profileSurface = ViewBindings.findChildViewById(rootView, id);
            if (profileSurface == null) {
                break missingId;
            }

            id = R.id.profile_toolbar;
            Toolbar profileToolbar = ViewBindings.findChildViewById(rootView, id);
            if (profileToolbar == null) {
                break missingId;
            }

            return new ActivityProfileBinding((DrawerLayout) rootView, profileDrawerLayout,
                    binding_profileErrorState, profileList, profileProgress, profileRefresh,
                    profileSurface, profileToolbar);
        }
        // Turns the failing numeric id into its package:id/entry name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
