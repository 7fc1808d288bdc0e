/*
 * Wraps an error panel found by id inside a container, with a message text and a retry view; show
 * sets the text and raises the panel visible above its siblings, hide takes it out of layout.
 */
package ru.oblavan.mizzle.ui;

import android.view.View;
import android.widget.TextView;

import ru.oblavan.mizzle.R;

public final class Md1ErrorState {
    private final View root;
    private final TextView message;
    private final View retry;

    public Md1ErrorState(View container, int rootId) {
        root = container.findViewById(rootId);
        message = root.findViewById(R.id.md1_error_message);
        retry = root.findViewById(R.id.md1_error_retry);
    }

    public void setRetryAction(Runnable action) {
        // A null action removes the retry click listener.
        retry.setOnClickListener(action == null ? null : view -> action.run());
    }

    public void show(CharSequence text) {
        message.setText(text);
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }
}
