/*
 * Shows a grid of sprite emoji in a popup at the bottom of the screen and inserts the picked emoji
 * into an edit field. show hides the soft keyboard and builds a GridView whose adapter renders
 * each picker entry through OpenVkEmoji.apply. It then wraps the grid in a focusable full-width
 * PopupWindow. Each tap inserts the emoji, already turned into a sprite span, at the cursor. A tap
 * does not dismiss the popup, so several emoji can be added in a row.
 */
package ru.oblavan.mizzle.ui.emoji;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public final class OpenVkEmojiPopup {
    private OpenVkEmojiPopup() {}

    public static void show(Activity activity, EditText input, View anchor) {
        List<String> entries = OpenVkEmoji.pickerEntries(activity);
        // With no entries, as after failed asset loading, no popup is shown.
        if (entries.isEmpty()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        GridView grid = new GridView(activity);
        grid.setBackgroundColor(Color.WHITE);
        // Columns are 48 dp in auto-fit mode and stretched to fill the width, so the column count
        // depends on the screen width.
        grid.setColumnWidth(dp(activity, 48));
        grid.setGravity(Gravity.CENTER);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(dp(activity, 4));
        grid.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        grid.setAdapter(new EmojiAdapter(activity, entries));

        PopupWindow popup = new PopupWindow(grid, WindowManager.LayoutParams.MATCH_PARENT,
                dp(activity, 240), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(dp(activity, 8));
        }

        grid.setOnItemClickListener((parent, view, position, id) -> {
            String emoji = entries.get(position);
            // getSelectionStart is -1 when there is no cursor; it is clamped to 0, so the emoji
            // then goes at the start.
            int start = Math.max(0, input.getSelectionStart());
            input.getText().insert(start, OpenVkEmoji.apply(activity, emoji));
        });
        // The popup is shown 80 ms later, placed at the bottom of the root view and raised by 56
        // dp.
        anchor.postDelayed(() -> popup.showAtLocation(anchor.getRootView(), Gravity.BOTTOM,
                0, dp(activity, 56)), 80);
    }

    private static int dp(Activity activity, int value) {
        // E.g. at density 2.0, 48 dp gives 96 px; at 1.5 it gives 72.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static final class EmojiAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<String> entries;

        EmojiAdapter(Activity activity, List<String> entries) {
            this.activity = activity;
            this.entries = entries;
        }

        @Override public int getCount() { return entries.size(); }
        @Override public String getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Recycled views are reused, but every property is set again so nothing carries over
            // from the earlier item.
            TextView view = convert instanceof TextView ? (TextView) convert : new TextView(activity);
            view.setLayoutParams(new AbsListView.LayoutParams(dp(activity, 48), dp(activity, 48)));
            view.setGravity(Gravity.CENTER);
            // 24 sp text; the sprite span sizes itself from this at 1.15 times the text size.
            view.setTextSize(24);
            view.setText(OpenVkEmoji.apply(activity, entries.get(position)));
            return view;
        }
    }
}
