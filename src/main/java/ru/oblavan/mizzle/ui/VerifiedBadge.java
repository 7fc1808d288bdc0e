/*
 * Adds or removes a tinted verified badge as a TextView's right-side compound drawable, keeping
 * the other three drawables. The badge gets a 1dp inset, a 20dp square size and 4dp padding, and
 * without it the padding is reset to zero.
 */
package ru.oblavan.mizzle.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.oblavan.mizzle.R;

public final class VerifiedBadge {

    private VerifiedBadge() {
    }

    public static void apply(TextView textView, boolean verified, int iconColor) {
        // Compound drawables come as left, top, right, bottom; only index 2 is replaced.
        Drawable[] current = textView.getCompoundDrawables();
        Drawable badge = null;
        if (verified) {
            badge = AppCompatResources.getDrawable(textView.getContext(), R.drawable.ic_verified_badge);
            if (badge != null) {
                badge = new InsetDrawable(badge, dp(textView.getContext(), 1));
                // mutate() keeps this tint from spreading to other users of the same drawable
                // resource.
                badge = DrawableCompat.wrap(badge.mutate());
                DrawableCompat.setTint(badge, iconColor);
                int size = dp(textView.getContext(), 20);
                // setCompoundDrawables uses the drawable's bounds as given, so they must be set
                // here.
                badge.setBounds(0, 0, size, size);
            }
        }
        textView.setCompoundDrawables(current[0], current[1], badge, current[3]);
        textView.setCompoundDrawablePadding(badge == null ? 0 : dp(textView.getContext(), 4));
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel, e.g. 20dp at density 2.625 is 52.5, which becomes 53.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
