/*
 * Opens a small popup for a post with one action, which copies a link to that post to the
 * clipboard. The link is built from the instance address with its trailing slashes removed, then
 * "/wall", the owner id, an underscore and the post id. The popup is placed level with the
 * anchor's top, with its right edge on the anchor's right edge.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import ru.oblavan.mizzle.R;

final class PostActionsPopup {
    private PostActionsPopup() {}

    static void show(Context context, View anchor, FeedPost post, String instance) {
        View content = LayoutInflater.from(context).inflate(R.layout.popup_post_actions, null, false);
        int width = dp(context, 200);
        // The popup is fixed at 200 by 64 dp and created focusable.
        PopupWindow popup = new PopupWindow(content, width, dp(context, 64), true);
        // A background drawable is set, even though it is transparent, because on older Android
        // versions PopupWindow needs one before outside touches can dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.Animation_Mizzle_PostPopup);

        content.findViewById(R.id.post_copy_link).setOnClickListener(view -> {
            String normalizedInstance = instance == null ? "" : instance;
            // Every trailing slash is stripped, so an instance ending in "//" still gives exactly
            // one slash before "wall". A null instance gives a link that starts with "/wall".
            // Owner -5 and post 42 end the link with "/wall-5_42".
            while (normalizedInstance.endsWith("/")) {
                normalizedInstance = normalizedInstance.substring(
                        0, normalizedInstance.length() - 1);
            }
            String link = normalizedInstance + "/wall" + post.getOwnerId() + "_" + post.getId();
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service no toast is shown, but the popup still closes.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("OpenVK post", link));
                Toast.makeText(context, R.string.post_link_copied, Toast.LENGTH_SHORT).show();
            }
            popup.dismiss();
        });

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The anchor's screen position plus its width, minus the popup width, lines up the two
        // right edges.
        popup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT,
                location[0] + anchor.getWidth() - width, location[1]);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
