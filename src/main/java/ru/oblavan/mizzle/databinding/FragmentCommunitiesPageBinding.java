/*
 * Binds one communities page: a RecyclerView inside a SwipeRefreshLayout that is also the root.
 * inflate builds the layout and hands its root to bind. bind needs only the list lookup to
 * succeed, then takes the refresh layout from the root itself.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class FragmentCommunitiesPageBinding implements ViewBinding {
    private final SwipeRefreshLayout rootView;

    public final RecyclerView communitiesPageList;

    /**
     * Same object as rootView, so it needs no lookup and can never be reported missing.
     */
    public final SwipeRefreshLayout communitiesPageRefresh;

    private FragmentCommunitiesPageBinding(SwipeRefreshLayout rootView,
            RecyclerView communitiesPageList, SwipeRefreshLayout communitiesPageRefresh) {
        this.rootView = rootView;
        this.communitiesPageList = communitiesPageList;
        this.communitiesPageRefresh = communitiesPageRefresh;
    }

    @Override
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCommunitiesPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCommunitiesPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so bind gets the inflated root; when attachToParent is true,
        // parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.fragment_communities_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCommunitiesPageBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id, which is reported below.
        int id;
        missingId: {
            // The only lookup; if it fails, id still holds R.id.communities_page_list, and that is
            // the name the exception reports.
            id = R.id.communities_page_list;
            RecyclerView communitiesPageList = ViewBindings.findChildViewById(rootView, id);
            if (communitiesPageList == null) {
                break missingId;
            }

            // Taken by cast after the list lookup; a root that is not a SwipeRefreshLayout throws
            // ClassCastException here.
            SwipeRefreshLayout communitiesPageRefresh = (SwipeRefreshLayout) rootView;

            return new FragmentCommunitiesPageBinding((SwipeRefreshLayout) rootView,
                    communitiesPageList, communitiesPageRefresh);
        }
        // Turns the numeric id into its package:id/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
