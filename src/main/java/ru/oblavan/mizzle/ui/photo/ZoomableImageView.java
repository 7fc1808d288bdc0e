/*
 * Shows its drawable through a matrix with pinch zoom, double-tap zoom and panning. `resetToFit`
 * fits and centres the image and defines `relativeScale` 1. Pinch and double tap scale relative to
 * that fit, between 1 and `MAX_SCALE`, and a single-finger drag pans only while zoomed. Every
 * change passes through `constrainTranslation`, which centres an axis narrower than the view and
 * otherwise closes any gap at the edges, before `setImageMatrix`. While zoomed or pinching, the
 * view asks its parent not to intercept, so an enclosing pager gets swipes only at fit scale.
 * Scales up to 1.01 count as unzoomed.
 */
package ru.oblavan.mizzle.ui.photo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public final class ZoomableImageView extends AppCompatImageView {
    /**
     * A limit relative to the fit scale, not to the drawable's pixel size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    /**
     * Owned matrix that is changed in place and reapplied with `setImageMatrix` after each change.
     */
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnSingleTapListener singleTapListener;

    /**
     * Zoom relative to the fit scale, where 1 means fitted. `scaleBy` keeps it within [1,
     * `MAX_SCALE`].
     */
    private float relativeScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * The pointer whose movement pans the image. It is switched to another finger when this one
     * lifts.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // `MATRIX` mode is needed for `setImageMatrix` to control drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch claims the gesture from the parent even at fit scale.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets `GestureDetector` go on to deliver tap and
                // double-tap callbacks.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A toggle: above 1.05 the image animates back to fit, otherwise it zooms to 2.5
                // around the tapped point.
                animateScaleTo(relativeScale > 1.05f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    public boolean isZoomed() {
        // Also true while a pinch is in progress at scale 1, so callers can treat a starting pinch
        // as zoom.
        return relativeScale > 1.01f || scaleDetector.isInProgress();
    }

    void resetForTransition() {
        resetToFit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable starts fitted, with pan and zoom discarded.
        resetToFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While zoomed, a resize keeps the zoom and shifts the image by half the size change. For
        // example, a width going from 1080 to 1200 moves it 60 px right. Otherwise the image is
        // refitted.
        if (oldw > 0 && oldh > 0 && relativeScale > 1.01f && getDrawable() != null) {
            imageMatrix.postTranslate((w - oldw) / 2f, (h - oldh) / 2f);
            constrainTranslation();
            setImageMatrix(imageMatrix);
        } else {
            resetToFit();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the manual pan handling below.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                // If the image is already zoomed at touch down, the parent is blocked at once so
                // it cannot take the pan as a page swipe.
                if (relativeScale > 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning runs only outside a pinch and only while zoomed.
                if (!scaleDetector.isInProgress() && relativeScale > 1.01f) {
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex < 0) {
                        pointerIndex = 0;
                        activePointerId = event.getPointerId(pointerIndex);
                    }
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    constrainTranslation();
                    setImageMatrix(imageMatrix);
                    lastX = x;
                    lastY = y;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int liftedIndex = event.getActionIndex();
                // The other finger takes over: lifted index 0 hands over to 1, any other index to
                // 0. Resetting `lastX` and `lastY` to that finger avoids a jump on the next move.
                int newIndex = liftedIndex == 0 ? 1 : 0;
                if (newIndex < event.getPointerCount()) {
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // At fit scale, refitting clears small leftover drift and the parent regains
                // interception.
                if (relativeScale <= 1.01f) {
                    resetToFit();
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        // Always consumed, so this view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The result is clamped, and only the ratio to the current scale is applied. For example, 3.5
     * × 1.5 = 5.25 is clamped to 4, so the matrix is scaled by 4 / 3.5 ≈ 1.143 around the focus
     * point.
     */
    private void scaleBy(float scaleFactor, float focusX, float focusY) {
        float nextScale = Math.max(1f, Math.min(MAX_SCALE, relativeScale * scaleFactor));
        float real = nextScale / relativeScale;
        relativeScale = nextScale;
        imageMatrix.postScale(real, real, focusX, focusY);
        constrainTranslation();
        setImageMatrix(imageMatrix);
    }

    /**
     * Each animation frame applies the ratio of the new value to the last applied one, so the
     * steps multiply to the target. For example, from 1 to 2.5 via 1.5 and 2.0, the steps are 1.5,
     * 1.333 and 1.25, and their product is 2.5.
     */
    private void animateScaleTo(float targetScale, float focusX, float focusY) {
        float start = relativeScale;
        // Holder so the update listener can track the last applied scale
        float[] previous = {start};
        ValueAnimator animator = ValueAnimator.ofFloat(start, targetScale);
        animator.setDuration(220);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            float step = value / previous[0];
            previous[0] = value;
            relativeScale = value;
            imageMatrix.postScale(step, step, focusX, focusY);
            constrainTranslation();
            setImageMatrix(imageMatrix);
            // On reaching 1, the image is refitted so rounding left in the matrix is removed.
            if (Math.abs(value - 1f) < 0.001f) {
                resetToFit();
            }
        });
        animator.start();
    }

    /**
     * Does nothing without a drawable, a laid-out size or a positive intrinsic size. For example,
     * a 1080x1920 view and a 2000x1000 drawable give min(0.54, 1.92) = 0.54, so the image is
     * 1080x540 with dy = (1920 - 540) / 2 = 690.
     */
    private void resetToFit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float fitScale = Math.min(getWidth() / drawableWidth, getHeight() / drawableHeight);
        float dx = (getWidth() - drawableWidth * fitScale) / 2f;
        float dy = (getHeight() - drawableHeight * fitScale) / 2f;
        imageMatrix.reset();
        imageMatrix.postScale(fitScale, fitScale);
        imageMatrix.postTranslate(dx, dy);
        relativeScale = 1f;
        setImageMatrix(imageMatrix);
    }

    /**
     * Maps the drawable's intrinsic rectangle through the current matrix to get its on-screen
     * bounds, then corrects the translation only.
     */
    private void constrainTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(imageBounds);

        float dx = 0f;
        float dy = 0f;
        // An axis no larger than the view is centred. Otherwise an edge that has come inside the
        // view is pulled back. For example, a 2160-wide image with left at 100 gets dx = -100.
        if (imageBounds.width() <= getWidth()) {
            dx = getWidth() / 2f - imageBounds.centerX();
        } else if (imageBounds.left > 0) {
            dx = -imageBounds.left;
        } else if (imageBounds.right < getWidth()) {
            dx = getWidth() - imageBounds.right;
        }

        if (imageBounds.height() <= getHeight()) {
            dy = getHeight() / 2f - imageBounds.centerY();
        } else if (imageBounds.top > 0) {
            dy = -imageBounds.top;
        } else if (imageBounds.bottom < getHeight()) {
            dy = getHeight() - imageBounds.bottom;
        }
        // Only the matrix changes here; each caller applies it with `setImageMatrix` afterwards.
        imageMatrix.postTranslate(dx, dy);
    }
}
