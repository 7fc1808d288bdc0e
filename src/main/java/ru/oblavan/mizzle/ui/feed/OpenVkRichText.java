/*
 * Renders OpenVK markup into a TextView with clickable links. bind first places TargetSpans on the
 * markup's own links, then lets Linkify find plain web URLs. Each URLSpan is swapped for a
 * WebSpan, or dropped where a TargetSpan already sits. Both span types share one link style and
 * send clicks through OpenVkLinkRouter, and WebSpan falls back to an external opener.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.OpenVkMarkup;
import ru.oblavan.mizzle.ui.ExternalLinkOpener;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;

final class OpenVkRichText {
    private OpenVkRichText() {
    }

    static void bind(TextView textView, String rawMarkup) {
        Context context = textView.getContext();
        OpenVkMarkup.Parsed parsed = OpenVkMarkup.parse(rawMarkup);
        SpannableStringBuilder text = new SpannableStringBuilder(parsed.getText());
        // Markup link offsets index into the parsed text, so these spans are placed before Linkify
        // adds anything.
        for (OpenVkMarkup.Link link : parsed.getLinks()) {
            text.setSpan(new TargetSpan(context, link.getTarget()), link.getStart(), link.getEnd(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Linkify.addLinks(text, Linkify.WEB_URLS);
        // Each URLSpan is removed and replaced by a WebSpan only when no TargetSpan lies in the
        // same range, so markup links keep their own target.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            if (text.getSpans(start, end, TargetSpan.class).length == 0) {
                text.setSpan(new WebSpan(context, span.getURL()), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // A LinkMovementMethod is set only when at least one clickable span exists; otherwise the
        // movement method is cleared.
        boolean hasLinks = text.getSpans(0, text.length(), ClickableSpan.class).length > 0;
        // Auto-linking is turned off so the view does not add its own URL spans over these. The
        // transparent highlight means a tapped link shows no colored box.
        textView.setAutoLinkMask(0);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(hasLinks ? LinkMovementMethod.getInstance() : null);
        // Emoji are applied last, to text that already carries the link spans.
        textView.setText(OpenVkEmoji.apply(context, text));
    }

    /**
     * Shared look for both link kinds: the app's link color with no underline.
     */
    private abstract static class MizzleLinkSpan extends ClickableSpan {
        final Context context;

        MizzleLinkSpan(Context context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(ContextCompat.getColor(context, R.color.mizzle_link));
            paint.setUnderlineText(false);
        }
    }

    private static final class TargetSpan extends MizzleLinkSpan {
        private final String target;

        TargetSpan(Context context, String target) {
            super(context);
            this.target = target;
        }

        /**
         * Shows an error toast when the target cannot be routed in-app.
         */
        @Override
        public void onClick(View widget) {
            if (!OpenVkLinkRouter.openTarget(context, target)) {
                Toast.makeText(context, R.string.deep_link_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static final class WebSpan extends MizzleLinkSpan {
        private final String url;

        WebSpan(Context context, String url) {
            super(context);
            this.url = url;
        }

        /**
         * Tries in-app routing first, then the external opener, and shows an error toast only if
         * both fail.
         */
        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(url);
            if (OpenVkLinkRouter.open(context, uri)) {
                return;
            }
            if (!ExternalLinkOpener.open(context, uri)) {
                Toast.makeText(context, R.string.open_link_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
