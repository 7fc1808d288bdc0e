/*
 * Extends `ViewPager` so that, besides horizontal paging, a mostly downward drag is taken over and
 * reported as a dismiss gesture through `Listener`. `onInterceptTouchEvent` records the down point
 * and starts a velocity tracker. When a move passes the vertical test, it sets `dismissing` and
 * claims the stream. Later events then reach `onTouchEvent`, which reports drag distance and, on
 * lift or cancel, release velocity. While not dismissing, events go to `ViewPager`; an
 * `IllegalArgumentException` from it is swallowed and treated as not handled.
 */
package ru.oblavan.mizzle.ui.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

public final class SwipeDismissViewPager extends ViewPager {
    /**
     * `canDismiss` is asked on every move before capture, `onDrag` gets the downward distance
     * (never negative), and `onRelease` is called once when a captured gesture ends.
     */
    interface Listener {
        boolean canDismiss();
        void onDrag(float translationY);
        void onRelease(float translationY, float velocityY, boolean cancelled);
    }

    private final int touchSlop;
    private Listener listener;
    /**
     * True from capture until the up or cancel handled in `onTouchEvent`. It decides whether
     * events go to `ViewPager` or to the listener.
     */
    private boolean dismissing;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    public SwipeDismissViewPager(Context context) {
        this(context, null);
    }

    public SwipeDismissViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setDismissListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the distance consistent even if this view is moved
                // while the drag is in progress.
                downX = ev.getRawX();
                downY = ev.getRawY();
                dismissing = false;
                // Any tracker left from an earlier gesture is released before a new one is
                // obtained.
                recycleVelocityTracker();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // Capture needs a downward move beyond the touch slop that is also more than 1.2
                // times the horizontal move. With slop 24, dx 30, dy 40: 40 > 24 and 40 > 36, so
                // it captures. With dx 40, dy 40: 40 > 48 fails, so paging continues. Upward drags
                // never qualify.
                if (listener != null && listener.canDismiss() && dy > touchSlop && dy > Math.abs(dx) * 1.2f) {
                    dismissing = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true here bypasses `ViewPager` for this event and routes the rest
                    // of the gesture to `onTouchEvent`.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // During a dismiss, the tracker is kept because `onTouchEvent` still needs it to
                // compute release velocity.
                if (!dismissing) {
                    recycleVelocityTracker();
                }
                break;
            default:
                break;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dismissing) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        // Clamped so that dragging back above the start point reports 0 rather than a negative
        // offset.
        float dy = Math.max(0f, ev.getRawY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onDrag(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float velocityY = 0f;
                if (velocityTracker != null) {
                    // A unit of 1000 gives velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityY = velocityTracker.getYVelocity();
                }
                if (listener != null) {
                    listener.onRelease(dy, velocityY, ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                // State is reset and the parent may intercept again, so the next gesture starts
                // clean.
                dismissing = false;
                recycleVelocityTracker();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // While dismissing, every event is consumed, including actions not handled above, so
        // `ViewPager` never sees part of the gesture.
        return true;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
