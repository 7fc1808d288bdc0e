/*
 * Draws a vertical fast-scroll track beside a RecyclerView: a thin line with a rounded handle.
 * Dragging or tapping the track scrolls the list to a section, and the handle follows the list's
 * own scroll offset the rest of the time. attach registers the scroll listener that keeps the
 * handle in sync. setSections supplies the section titles with their adapter positions and fades
 * the control in or out, depending on whether at least two sections exist. The flags dragging,
 * settlingTrackTap, hiding and showing, together with visibilityGeneration, let scroll events,
 * touches, handle glides and fades run without overriding each other.
 */
package ru.oblavan.mizzle.ui.friends;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.oblavan.mizzle.R;

public final class FriendsFastScroller extends View {

    /**
     * Durations of the fade-in, the fade-out and the handle glide.
     */
    private static final long ENTER_DURATION_MILLIS = 225L;
    private static final long EXIT_DURATION_MILLIS = 195L;
    private static final long MOVE_DURATION_MILLIS = 300L;

    public interface Listener {
        void onSectionChanged(@NonNull String sectionTitle);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handleBounds = new RectF();
    /**
     * Parallel to positions: index i of both lists describes one section, in the iteration order
     * of the map passed to setSections.
     */
    private final List<String> sections = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final int touchSlop;
    private final int handleWidth;
    private final int handleHeight;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Listener listener;
    private boolean dragging;
    /**
     * Set by preparePageTransition and consumed, then reset, by the very next setSections call.
     */
    private boolean animateNextPageTransition;
    private boolean touchMoved;
    /**
     * True while the handle glides toward a tapped point; scroll events in that time retarget the
     * glide to the list's real position instead of cancelling it.
     */
    private boolean settlingTrackTap;
    private float touchDownY;
    private float handleTop;
    /**
     * Starts at -1 so the first scrollToSection always notifies the listener.
     */
    private int lastSection = -1;
    private boolean hiding;
    private boolean showing;
    /**
     * Incremented on every fade decision; a fade's end action runs only if no later decision has
     * replaced it.
     */
    private int visibilityGeneration;
    private ValueAnimator handleAnimator;

    /**
     * Scroll events during a drag are ignored because the finger drives the handle; during a tap
     * glide the glide is retargeted; a dy of 0 leaves a running glide alone, while a real scroll
     * cancels it and snaps the handle.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            if (dragging) {
                return;
            }

            if (handleAnimator != null && handleAnimator.isRunning()) {
                if (settlingTrackTap) {
                    updateHandleFromList(true);
                    return;
                }
                if (dy == 0) {
                    return;
                }
                cancelHandleAnimation();
            }
            updateHandleFromList();
        }
    };

    public FriendsFastScroller(@NonNull Context context) {
        this(context, null);
    }

    public FriendsFastScroller(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        float density = getResources().getDisplayMetrics().density;
        // Handle is 48dp tall and 4dp wide, with the width never below 2 px.
        handleHeight = Math.round(48f * density);
        handleWidth = Math.max(2, Math.round(4f * density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trackPaint.setColor(0xffb6b6b6);
        trackPaint.setStrokeWidth(Math.max(1f, density));
        handlePaint.setColor(ContextCompat.getColor(context, R.color.mizzle_primary));
        setContentDescription(context.getString(R.string.friends_fast_scroll_control));
    }

    /**
     * The listener is removed from any earlier list first, so repeated attach calls never leave it
     * registered twice.
     */
    public void attach(@NonNull RecyclerView list, @NonNull LinearLayoutManager manager,
                       @Nullable Listener sectionListener) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = list;
        layoutManager = manager;
        listener = sectionListener;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Stops the handle glide and any fade and clears the pending flags; the current sections and
     * visibility are kept.
     */
    public void detach() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        settlingTrackTap = false;
        cancelHandleAnimation();
        ViewCompat.animate(this).cancel();
        recyclerView = null;
        layoutManager = null;
        listener = null;
        animateNextPageTransition = false;
        hiding = false;
        showing = false;
    }

    public void preparePageTransition() {
        settlingTrackTap = false;
        animateNextPageTransition = true;
    }

    /**
     * One entry or none hides the control, two or more show it; fades run only after
     * preparePageTransition, otherwise the change is immediate.
     */
    public void setSections(@NonNull Map<String, Integer> values) {
        boolean animateTransition = animateNextPageTransition;
        animateNextPageTransition = false;
        boolean shouldShow = values.size() > 1;
        // If a fade in the same direction is already running and no page transition is pending,
        // the fade is not restarted; a running fade-in still takes the new sections.
        if (!animateTransition && (!shouldShow && hiding || shouldShow && showing)) {
            if (shouldShow) {
                replaceSections(values);
            }
            return;
        }
        // wasVisible counts a view that is still fading out; hadVisibleSections does not, so a
        // fade-in that interrupts a fade-out starts from the current alpha, not 0.
        boolean wasVisible = getVisibility() == VISIBLE;
        boolean hadVisibleSections = getVisibility() == VISIBLE && sections.size() > 1 && !hiding;
        int generation = ++visibilityGeneration;
        ViewCompat.animate(this).cancel();

        if (!shouldShow) {
            cancelHandleAnimation();
            // Sections are cleared only in the end action, so the handle keeps drawing while the
            // view fades out, and setEnabled(false) blocks further interaction meanwhile.
            if (animateTransition && getVisibility() == VISIBLE) {
                hiding = true;
                showing = false;
                setEnabled(false);
                ViewCompat.animate(this)
                    .alpha(0f)
                    .setDuration(EXIT_DURATION_MILLIS)
                    .setInterpolator(new FastOutLinearInInterpolator())
                    .withEndAction(() -> {
                        if (generation != visibilityGeneration) {
                            return;
                        }
                        clearSections();
                        setVisibility(GONE);
                        setAlpha(1f);
                        hiding = false;
                        showing = false;
                    })
                    .start();
            } else {
                clearSections();
                setVisibility(GONE);
                setAlpha(1f);
                hiding = false;
                showing = false;
            }
            return;
        }

        replaceSections(values);
        hiding = false;
        setEnabled(true);
        // A fade-in runs only when no sections were shown before; if they already were, the handle
        // glides to its new place instead (the true argument below).
        if (animateTransition && !hadVisibleSections) {
            showing = true;
            if (!wasVisible) {
                setAlpha(0f);
            }
            setVisibility(VISIBLE);
            ViewCompat.animate(this)
                .alpha(1f)
                .setDuration(ENTER_DURATION_MILLIS)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .withEndAction(() -> {
                    if (generation == visibilityGeneration) {
                        showing = false;
                    }
                })
                .start();
        } else {
            showing = false;
            setVisibility(VISIBLE);
            setAlpha(1f);
        }
        // A handle glide left running outside a page transition is allowed to finish rather than
        // being snapped.
        if (!animateTransition && handleAnimator != null && handleAnimator.isRunning()) {
            return;
        }
        updateHandleFromList(animateTransition && hadVisibleSections);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (sections.size() < 2) {
            return;
        }

        float center = getWidth() / 2f;
        canvas.drawLine(center, 0f, center, getHeight(), trackPaint);
        float left = center - handleWidth / 2f;
        // The bottom edge is clamped so a view shorter than the handle never draws past its own
        // height.
        handleBounds.set(left, handleTop, left + handleWidth, Math.min(getHeight(), handleTop + handleHeight));
        canvas.drawRoundRect(handleBounds, handleWidth / 2f, handleWidth / 2f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning false lets touches pass through when there is nothing to scroll or no list is
        // attached.
        if (sections.size() < 2 || layoutManager == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                settlingTrackTap = false;
                cancelHandleAnimation();
                dragging = true;
                touchMoved = false;
                touchDownY = event.getY();
                // Keeps the parent from taking over the gesture as its own scroll while the finger
                // is on the track.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger travels the touch slop the gesture counts as a tap, which
                // ACTION_UP handles.
                if (!touchMoved && Math.abs(event.getY() - touchDownY) >= touchSlop) {
                    touchMoved = true;
                }
                if (touchMoved) {
                    moveTo(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap jumps the list at once and glides the handle to centre on the tap point;
                // the glide's end re-syncs with the list offset.
                if (!touchMoved) {
                    scrollToSection(event.getY());
                    settlingTrackTap = true;
                    animateHandleTo(clampHandleTop(event.getY() - handleHeight / 2f));
                }
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                if (touchMoved) {
                    // Posted so the handle snaps to the list's real offset once the jump has been
                    // laid out.
                    post(this::updateHandleFromList);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                post(this::updateHandleFromList);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void moveTo(float y) {
        handleTop = clampHandleTop(y - handleHeight / 2f);
        scrollToSection(y);
        invalidate();
    }

    private void scrollToSection(float y) {
        // Example: height 1000, five sections, y = 500 gives ratio 0.5 and section round(0.5 × 4)
        // = 2; Math.max(1, …) avoids division by zero.
        float ratio = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        int section = Math.min(sections.size() - 1, Math.round(ratio * (sections.size() - 1)));
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();

        // Within half a handle of either edge the list goes to its first or last item, yet the
        // listener below still reports the ratio-based section.
        if (y <= handleHeight / 2f) {
            recyclerView.scrollToPosition(0);
        } else if (y >= getHeight() - handleHeight / 2f && itemCount > 0) {
            recyclerView.scrollToPosition(itemCount - 1);
        } else {
            layoutManager.scrollToPositionWithOffset(positions.get(section), 0);
        }
        if (section != lastSection) {
            lastSection = section;
            if (listener != null) {
                listener.onSectionChanged(sections.get(section));
            }
        }
    }

    private float clampHandleTop(float value) {
        // maxTop is never negative, so when the view is shorter than the handle the handle stays
        // at 0.
        float maxTop = Math.max(0f, getHeight() - handleHeight);
        return Math.max(0f, Math.min(maxTop, value));
    }

    private void updateHandleFromList() {
        updateHandleFromList(false);
    }

    /**
     * Example: range 5000, extent 1000, offset 2000 gives ratio 0.5; with height 1048 and handle
     * 48 the target is 500. A change of no more than 0.5 px is applied without a glide.
     */
    private void updateHandleFromList(boolean animate) {
        if (layoutManager == null || recyclerView == null) {
            return;
        }
        // Before layout the height is 0 and the handle position would be meaningless, so the
        // update is retried on the next message loop turn. A hidden scroller is not retried:
        // setSections updates it again when it shows it.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (getHeight() == 0) {
            post(() -> updateHandleFromList(animate));
            return;
        }
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        int offset = Math.max(0, recyclerView.computeVerticalScrollOffset());
        int scrollableRange = Math.max(0, range - extent);
        float ratio = scrollableRange == 0
                ? 0f
                : Math.max(0f, Math.min(1f, offset / (float) scrollableRange));
        float target = Math.max(0, getHeight() - handleHeight) * ratio;
        if (animate && Math.abs(target - handleTop) > 0.5f) {
            animateHandleTo(target);
            return;
        }
        cancelHandleAnimation();
        handleTop = target;
        invalidate();
    }

    /**
     * The glide starts from the current handleTop, so a retargeted glide continues smoothly from
     * wherever the handle is.
     */
    private void animateHandleTo(float target) {
        cancelHandleAnimation();
        ValueAnimator animator = ValueAnimator.ofFloat(handleTop, target);
        handleAnimator = animator;
        animator.setDuration(MOVE_DURATION_MILLIS);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(animation -> {
            handleTop = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // cancel() also reports an end; because cancelHandleAnimation clears the field
                // first, a cancelled glide returns here and never triggers the re-sync.
                if (handleAnimator != animation) {
                    return;
                }
                handleAnimator = null;
                if (settlingTrackTap) {
                    settlingTrackTap = false;
                    updateHandleFromList();
                }
            }
        });
        animator.start();
    }

    private void replaceSections(@NonNull Map<String, Integer> values) {
        clearSections();
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            sections.add(entry.getKey());
            positions.add(entry.getValue());
        }
    }

    /**
     * Resetting lastSection makes the next section picked after a replacement notify the listener
     * even if its index is unchanged.
     */
    private void clearSections() {
        sections.clear();
        positions.clear();
        lastSection = -1;
    }

    private void cancelHandleAnimation() {
        if (handleAnimator == null) {
            return;
        }
        ValueAnimator animator = handleAnimator;
        handleAnimator = null;
        animator.cancel();
    }
}
