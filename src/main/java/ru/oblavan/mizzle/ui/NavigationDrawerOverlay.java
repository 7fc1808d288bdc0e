/*
 * Shows the main screen's navigation panel as a dimmed, left-aligned dialog over any activity, for
 * the active account session. show() inflates the main layout only to detach its panel, bind()
 * fills placeholder text and wires every item, and loadIdentity() fetches the current user to
 * replace the title, badge and avatar. Avatar images go through loadAvatar() and showAvatar() and
 * are drawn as a circle. Each async callback checks that the dialog is still showing before
 * touching views, and dismissing the dialog shuts down the API client created for it.
 */
package ru.oblavan.mizzle.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.InstanceUrl;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.feed.ProfileActivity;

public final class NavigationDrawerOverlay {

    private NavigationDrawerOverlay() {
    }

    public static void show(Activity activity) {
        AccountStore.Session session = new AccountStore(activity).getActiveSession();
        // Without an active session, or when the activity is finishing, no dialog is built at all.
        if (session == null || activity.isFinishing()) {
            return;
        }

        // The whole drawer layout is inflated without a parent just to reach its panel view.
        DrawerLayout root = (DrawerLayout) LayoutInflater.from(activity)
                .inflate(R.layout.activity_main, null, false);
        View panel = root.findViewById(R.id.navigation_panel);
        // A view can have only one parent, so the panel must leave the drawer root before
        // setContentView can adopt it.
        root.removeView(panel);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        // Placeholders and click handlers are set before the user request starts, so the panel is
        // usable while identity loads.
        bind(panel, activity, dialog, session);
        loadIdentity(panel, activity, dialog, session);

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets the panel's own background show, and the 0.54 dim
            // darkens the activity behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.START | Gravity.TOP);
            window.setDimAmount(0.54f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            // The width is applied after show(): 280dp converted to pixels and rounded by adding
            // 0.5 before truncation, e.g. density 2.75 gives 770 + 0.5, cast to 770.
            int width = (int) ((280 * activity.getResources()
                    .getDisplayMetrics().density) + 0.5f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The title reads "loading" and the subtitle shows the instance until loadIdentity succeeds;
     * the avatar starts as the camera placeholder.
     */
    private static void bind(View panel, Activity activity, Dialog dialog,
                             AccountStore.Session session) {
        ((TextView) panel.findViewById(R.id.drawer_title)).setText(R.string.loading);
        panel.findViewById(R.id.drawer_avatar_placeholder).setVisibility(View.GONE);
        ImageView avatar = panel.findViewById(R.id.drawer_avatar_image);
        avatar.setImageResource(R.drawable.camera_200);
        avatar.setVisibility(View.VISIBLE);
        ((TextView) panel.findViewById(R.id.drawer_subtitle)).setText(session.getInstance());

        panel.findViewById(R.id.drawer_profile_header).setOnClickListener(v -> {
            // Every item dismisses the dialog before acting, so the overlay never stays over the
            // screen it opens.
            dialog.dismiss();
            ProfileActivity.open(activity, session.getUserId());
        });
        panel.findViewById(R.id.navigation_feed).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(MainActivity.openDestinationIntent(activity, "feed"));
        });
        panel.findViewById(R.id.navigation_photos).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(MainActivity.openDestinationIntent(activity, "photos"));
        });
        panel.findViewById(R.id.navigation_friends).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(MainActivity.openDestinationIntent(activity, "friends"));
        });
        panel.findViewById(R.id.navigation_communities).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(MainActivity.openDestinationIntent(activity, "communities"));
        });
        panel.findViewById(R.id.navigation_settings).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(MainActivity.openDestinationIntent(activity, "settings"));
        });

        // These destinations have no screen here; tapping one only closes the panel and shows a
        // short not-ready toast.
        int[] pending = {
                R.id.navigation_messages,
                R.id.navigation_notifications,
                R.id.navigation_videos,
                R.id.navigation_audio,
                R.id.navigation_documents
        };
        for (int id : pending) {
            panel.findViewById(id).setOnClickListener(v -> {
                dialog.dismiss();
                Toast.makeText(activity, R.string.not_ready, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * A fresh client serves this dialog alone and is shut down when the dialog is dismissed.
     */
    private static void loadIdentity(View panel, Activity activity, Dialog dialog,
                                     AccountStore.Session session) {
        OpenVkApiClient apiClient = new OpenVkApiClient(activity);
        apiClient.loadCurrentUser(session.getInstance(), session.getAccessToken(),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The response can arrive after the user closed the panel, so a hidden
                        // dialog gets no updates.
                        if (!dialog.isShowing()) {
                            return;
                        }
                        // First and last names are joined and trimmed, e.g. only "Ann" gives
                        // "Ann"; when both are empty the name is empty and the loading title
                        // stays.
                        String name = (result.optString("first_name", "") + " "
                                + result.optString("last_name", "")).trim();
                        TextView title = panel.findViewById(R.id.drawer_title);
                        if (!TextUtils.isEmpty(name)) {
                            title.setText(name);
                        }
                        // The verified flag is accepted either as the number 1 or as boolean true.
                        VerifiedBadge.apply(title,
                                result.optInt("verified") == 1 || result.optBoolean("verified"), Color.WHITE);
                        // The photo path is resolved against the session's instance; an empty
                        // result skips loading and keeps the placeholder.
                        String photo = resolveInstanceUrl(session.getInstance(), result.optString("photo_200", ""));
                        if (!TextUtils.isEmpty(photo)) {
                            loadAvatar(panel, dialog, apiClient, photo);
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                    }
                });
        // This listener is set after the request has started, so dismissal at any point stops the
        // client.
        dialog.setOnDismissListener(ignored -> apiClient.shutdown());
    }

    private static void loadAvatar(View panel, Dialog dialog, OpenVkApiClient apiClient, String photoUrl) {
        ImageView avatar = panel.findViewById(R.id.drawer_avatar_image);
        // The tag records which URL this view expects, so a late bitmap is shown only if it still
        // matches.
        avatar.setTag(photoUrl);
        // The preview is requested at 88dp square, e.g. 264 pixels at density 3.
        int avatarSize = Math.round(avatar.getResources().getDisplayMetrics().density * 88);
        Bitmap cached = apiClient.getCachedBitmapPreview(photoUrl, avatarSize, avatarSize);
        // A cached preview is shown immediately with no request.
        if (cached != null) {
            showAvatar(avatar, cached);
            return;
        }
        apiClient.loadBitmapPreview(photoUrl, avatarSize, avatarSize, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (dialog.isShowing() && photoUrl.equals(avatar.getTag())) {
                    showAvatar(avatar, bitmap);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        });
    }

    private static void showAvatar(ImageView avatar, Bitmap bitmap) {
        avatar.setImageDrawable(new CircleBitmapDrawable(bitmap));
        avatar.setVisibility(View.VISIBLE);
    }

    private static String resolveInstanceUrl(String instance, String path) {
        return InstanceUrl.resolve(instance, path);
    }
}
