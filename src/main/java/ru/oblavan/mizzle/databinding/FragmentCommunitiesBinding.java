/*
 * Binds the communities screen: tabs and a pager, a progress bar, an empty-state text, and a fast
 * scroller with its section popup text, all under a LinearLayout root. inflate builds the layout
 * and passes its root to bind. bind looks up all six views by id in order and either builds the
 * binding or throws naming the first missing id.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.friends.FriendsFastScroller;

/**
 * All fields are final and set only by the private constructor, which bind calls after every
 * lookup has returned a non-null view.
 */
public final class FragmentCommunitiesBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView communitiesEmpty;

    public final FriendsFastScroller communitiesFastIndex;

    public final ViewPager communitiesPager;

    public final ProgressBar communitiesProgress;

    public final TextView communitiesSectionPopup;

    public final TabLayout communitiesTabs;

    private FragmentCommunitiesBinding(LinearLayout rootView, TextView communitiesEmpty,
            FriendsFastScroller communitiesFastIndex, ViewPager communitiesPager,
            ProgressBar communitiesProgress, TextView communitiesSectionPopup,
            TabLayout communitiesTabs) {
        this.rootView = rootView;
        this.communitiesEmpty = communitiesEmpty;
        this.communitiesFastIndex = communitiesFastIndex;
        this.communitiesPager = communitiesPager;
        this.communitiesProgress = communitiesProgress;
        this.communitiesSectionPopup = communitiesSectionPopup;
        this.communitiesTabs = communitiesTabs;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCommunitiesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCommunitiesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the inflated root that bind expects;
        // parent only supplies layout parameters.
        View root = inflater.inflate(R.layout.fragment_communities, parent, false);
        // parent must be non-null when attachToParent is true; the one-argument inflate never
        // enters this branch.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCommunitiesBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        // The labelled block is left by break on the first failed lookup; only a full pass reaches
        // the return inside it.
        missingId: {
            // id is assigned before each lookup so it names the failure after a break. For
            // example, if communities_empty and communities_fast_index exist but communities_pager
            // does not, id holds R.id.communities_pager when the block is left.
            id = R.id.communities_empty;
            TextView communitiesEmpty = ViewBindings.findChildViewById(rootView, id);
            if (communitiesEmpty == null) {
                break missingId;
            }

            id = R.id.communities_fast_index;
            FriendsFastScroller communitiesFastIndex = ViewBindings.findChildViewById(rootView, id);
            if (communitiesFastIndex == null) {
                break missingId;
            }

            id = R.id.communities_pager;
            ViewPager communitiesPager = ViewBindings.findChildViewById(rootView, id);
            if (communitiesPager == null) {
                break missingId;
            }

            id = R.id.communities_progress;
            ProgressBar communitiesProgress = ViewBindings.findChildViewById(rootView, id);
            if (communitiesProgress == null) {
                break missingId;
            }

            id = R.id.communities_section_popup;
            TextView communitiesSectionPopup = ViewBindings.findChildViewById(rootView, id);
            if (communitiesSectionPopup == null) {
                break missingId;
            }

            id = R.id.communities_tabs;
            TabLayout communitiesTabs = ViewBindings.findChildViewById(rootView, id);
            if (communitiesTabs == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the cast throws ClassCastException if the
            // root is not a LinearLayout.
            return new FragmentCommunitiesBinding((LinearLayout) rootView, communitiesEmpty,
                    communitiesFastIndex, communitiesPager, communitiesProgress, communitiesSectionPopup,
                    communitiesTabs);
        }
        // Converts the numeric id left in id into its resource name so the message shows which
        // view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here keeps a binding with a null field from ever being returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
