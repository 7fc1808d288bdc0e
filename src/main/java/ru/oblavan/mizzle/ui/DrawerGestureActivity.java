/*
 * Watches every touch before normal dispatch and turns a rightward horizontal drag into an opening
 * of the navigation drawer overlay. State is set on ACTION_DOWN, checked on each ACTION_MOVE, and
 * cleared on up or cancel. Once the swipe fires, the children receive a synthetic cancel and the
 * rest of the gesture is swallowed.
 */
package ru.oblavan.mizzle.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public abstract class DrawerGestureActivity extends AppCompatActivity {
    /**
     * Start point of the current gesture, used as the origin for every dx and dy.
     */
    private float downX;
    private float downY;
    /**
     * True while the gesture can still become a swipe; cleared once it is rejected, fires, or
     * ends.
     */
    private boolean trackingSwipe;
    /**
     * Set when the swipe has fired, so the rest of the gesture, up to its up event, is not passed
     * to children.
     */
    private boolean gestureConsumed;
    /**
     * Any second pointer disables swipe detection for the rest of the gesture.
     */
    private boolean multiTouch;

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                trackingSwipe = true;
                gestureConsumed = false;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (trackingSwipe && !gestureConsumed && !multiTouch) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    float touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    // Stops tracking once vertical movement exceeds horizontal by more than the
                    // slop, or once the finger moves left past the slop. For example, with slop 16
                    // px, dx 10 and dy 30 abandons the swipe because 30 > 26.
                    if (Math.abs(dy) > Math.abs(dx) + touchSlop || dx < -touchSlop) {
                        trackingSwipe = false;
                    } else if (dx >= dp(72) && Math.abs(dy) <= dp(56)) {
                        gestureConsumed = true;
                        trackingSwipe = false;
                        // Children already saw the down event, so they get a cancel; otherwise a
                        // button could still register a click when the finger lifts.
                        cancelChildTouch(event);
                        onNavigationDrawerSwipe();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingSwipe = false;
                // Returning true without calling super keeps the up event from reaching children
                // that were already cancelled.
                if (gestureConsumed) return true;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    protected void onNavigationDrawerSwipe() {
        NavigationDrawerOverlay.show(this);
    }

    private void cancelChildTouch(@NonNull MotionEvent source) {
        MotionEvent cancel = MotionEvent.obtain(source);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // This calls super directly so the synthetic cancel skips this class's own swipe tracking.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
