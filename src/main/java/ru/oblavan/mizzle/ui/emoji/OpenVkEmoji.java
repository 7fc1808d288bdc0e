/*
 * Replaces emoji text with images cut from three sprite sheets and lists the emoji for a picker. A
 * single lazily built instance loads sprite0 to sprite2 from assets, then reads emoji.css line by
 * line. Sheet rules map class codes to a sheet, and position rules give each code a tile offset
 * and, in a trailing comment, the emoji text. apply scans text for the longest known emoji at each
 * position and covers each match with a span that draws its tile. If an asset fails to open, the
 * tables are cleared and apply returns its input unchanged.
 */
package ru.oblavan.mizzle.ui.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OpenVkEmoji {
    /**
     * Sprite-sheet pixels per CSS pixel; CSS offsets and the 18-pixel tile size are multiplied by
     * it, giving 36-pixel tiles.
     */
    private static final int SPRITE_SCALE = 2;
    private static final int CSS_TILE_SIZE = 18;

    /**
     * Matches a selector list followed by the rule that sets a sprite; group 1 holds the selectors
     * and group 2 the sheet index, limited to 0, 1 or 2 so it always indexes sheets.
     */
    private static final Pattern SHEET_RULE =
            Pattern.compile("([^{}]+)\\{ background-image: url\\(sprite([0-2])\\.png\\); font-size: 0; \\}");
    private static final Pattern CLASS_NAME = Pattern.compile("\\.emoji_([0-9A-F]+)");
    /**
     * Must match a whole line; its groups are the class code, the x and y offsets, and the comment
     * text, which becomes the emoji text.
     */
    private static final Pattern POSITION_RULE = Pattern.compile(
            "\\.emoji_([0-9A-F]+) \\{ background-position: (-?\\d+)px (-?\\d+)px; \\} /\\* (.+) \\*/");

    /**
     * volatile so the double-checked read in get sees a fully built instance.
     */
    private static volatile OpenVkEmoji instance;

    private final Map<String, EmojiEntry> entries = new HashMap<>();
    private final List<String> pickerEntries = new ArrayList<>();
    private final Bitmap[] sheets = new Bitmap[3];
    /**
     * Length in chars of the longest emoji text; apply never tries longer substrings.
     */
    private int maximumEmojiLength;

    private OpenVkEmoji(Context context) {
        try {
            for (int i = 0; i < sheets.length; i++) {
                InputStream input = context.getAssets().open("openvk_emoji/sprite" + i + ".png");
                sheets[i] = BitmapFactory.decodeStream(input);
                input.close();
            }
            parseCss(context);
        } catch (IOException ignored) {
            entries.clear();
            pickerEntries.clear();
        }
    }

    public static CharSequence apply(Context context, CharSequence source) {
        if (source == null || source.length() == 0) {
            return source;
        }
        OpenVkEmoji emoji = get(context);
        if (emoji.entries.isEmpty()) {
            return source;
        }
        SpannableString result = null;
        for (int i = 0; i < source.length(); ) {
            EmojiEntry matched = null;
            int matchedLength = 0;
            // E.g. with a longest emoji of 8 chars and 3 chars left, lengths 3, 2 and 1 are tried
            // in that order, so the longest match wins.
            int maximumLength = Math.min(emoji.maximumEmojiLength, source.length() - i);
            for (int length = maximumLength; length > 0; length--) {
                EmojiEntry candidate = emoji.entries.get(source.subSequence(i, i + length).toString());
                if (candidate != null) {
                    matched = candidate;
                    matchedLength = length;
                    break;
                }
            }
            if (matched == null) {
                // With no match, the index advances by a whole code point so a surrogate pair is
                // never split.
                i += Character.charCount(Character.codePointAt(source, i));
                continue;
            }
            // The copy is made only on the first match, so text without emoji is returned as the
            // same object.
            if (result == null) {
                result = new SpannableString(source);
            }
            result.setSpan(new SpriteSpan(emoji.sheets[matched.sheet], matched.x, matched.y),
                    i, i + matchedLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += matchedLength;
        }
        return result == null ? source : result;
    }

    public static List<String> pickerEntries(Context context) {
        // A copy is returned so callers cannot change the shared list.
        return new ArrayList<>(get(context).pickerEntries);
    }

    private static OpenVkEmoji get(Context context) {
        OpenVkEmoji result = instance;
        if (result == null) {
            synchronized (OpenVkEmoji.class) {
                result = instance;
                if (result == null) {
                    // The application context is used, so the static instance holds no Activity.
                    result = new OpenVkEmoji(context.getApplicationContext());
                    instance = result;
                }
            }
        }
        return result;
    }

    private void parseCss(Context context) throws IOException {
        Map<String, Integer> sheetByClass = new HashMap<>();
        // Insertion order keeps the CSS order for the picker; the first rule for a given text
        // wins.
        Map<String, EmojiEntry> discovered = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("openvk_emoji/emoji.css"), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher sheetMatcher = SHEET_RULE.matcher(line);
            if (sheetMatcher.find()) {
                int sheetIndex = Integer.parseInt(sheetMatcher.group(2));
                Matcher classMatcher = CLASS_NAME.matcher(sheetMatcher.group(1));
                while (classMatcher.find()) {
                    // A selector list can name several classes that share one sheet; a sheet rule
                    // must come before a class's position rule, or that position line is skipped.
                    sheetByClass.put(classMatcher.group(1), sheetIndex);
                }
                continue;
            }

            Matcher positionMatcher = POSITION_RULE.matcher(line);
            if (!positionMatcher.matches()) {
                continue;
            }
            Integer sheetIndex = sheetByClass.get(positionMatcher.group(1));
            // Classes whose sheet failed to decode are skipped.
            if (sheetIndex == null || sheets[sheetIndex] == null) {
                continue;
            }
            String text = positionMatcher.group(4).trim();
            if (text.length() == 0 || discovered.containsKey(text)) {
                continue;
            }
            // CSS offsets are in CSS pixels; the sprite sheets are drawn at a larger scale.
            int tileX = Math.abs(Integer.parseInt(positionMatcher.group(2))) * SPRITE_SCALE;
            int tileY = Math.abs(Integer.parseInt(positionMatcher.group(3))) * SPRITE_SCALE;
            discovered.put(text, new EmojiEntry(sheetIndex, tileX, tileY));
            maximumEmojiLength = Math.max(maximumEmojiLength, text.length());
        }
        reader.close();
        // Entries are published only after the whole file is parsed, so a read failure leaves the
        // tables empty.
        entries.putAll(discovered);
        pickerEntries.addAll(discovered.keySet());
    }

    private static final class EmojiEntry {
        /**
         * Index into sheets; x and y are the tile's top-left corner in sheet pixels.
         */
        private final int sheet;
        private final int x;
        private final int y;

        EmojiEntry(int sheet, int x, int y) {
            this.sheet = sheet;
            this.x = x;
            this.y = y;
        }
    }

    private static final class SpriteSpan extends ReplacementSpan {
        private final Bitmap sheet;
        private final Rect source;
        /**
         * Filtering smooths the 36-pixel tile as it is scaled to the text size.
         */
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        SpriteSpan(Bitmap sheet, int x, int y) {
            this.sheet = sheet;
            int tile = CSS_TILE_SIZE * SPRITE_SCALE;
            // Source rectangle of the tile within its sheet.
            source = new Rect(x, y, x + tile, y + tile);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            // Width is 1.15 × text size, e.g. 16 px gives 18. Given metrics are filled from the
            // paint, so the line keeps the text's own height even when the span is all the text.
            if (metrics != null) {
                paint.getFontMetricsInt(metrics);
            }
            return Math.round(paint.getTextSize() * 1.15f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            // Same size that getSize reports, e.g. 16 px text gives 18.
            int size = Math.round(paint.getTextSize() * 1.15f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Midpoint between ascent and descent relative to baseline y; with ascent -15 and
            // descent 4 it is y - 5.5, so an 18-pixel image spans y - 14.5 to y + 3.5.
            float center = y + (metrics.ascent + metrics.descent) / 2f;
            RectF target = new RectF(x, center - size / 2f, x + size, center + size / 2f);
            canvas.drawBitmap(sheet, source, target, bitmapPaint);
        }
    }
}
