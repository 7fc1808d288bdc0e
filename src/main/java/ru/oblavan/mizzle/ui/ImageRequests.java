/*
 * Stores a pending image request on a view under a fixed tag key, so that a later request, or an
 * explicit cancel, can cancel the previous one. cancelTree applies this to a whole view hierarchy.
 */
package ru.oblavan.mizzle.ui;

import android.view.View;
import android.view.ViewGroup;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;

public final class ImageRequests {
    private ImageRequests() {
    }

    /**
     * Any earlier request on the view is cancelled first, so at most one handle is kept per view.
     */
    public static void track(View view, OpenVkApiClient.ImageRequestHandle request) {
        cancel(view);
        if (request != null) view.setTag(R.id.mizzle_image_request_handle, request);
    }

    public static void cancel(View view) {
        if (view == null) return;
        Object tag = view.getTag(R.id.mizzle_image_request_handle);
        // The tag is cleared before cancel() runs, so the stored handle is cancelled only once
        // even if cancel is called repeatedly.
        view.setTag(R.id.mizzle_image_request_handle, null);
        if (tag instanceof OpenVkApiClient.ImageRequestHandle)
            ((OpenVkApiClient.ImageRequestHandle) tag).cancel();
    }

    public static void cancelTree(View view) {
        if (view == null) return;
        cancel(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        // Recurses depth-first through every descendant.
        for (int i = 0; i < group.getChildCount(); i++) cancelTree(group.getChildAt(i));
    }
}
