/*
 * Draws one bitmap as it moves from a rectangle given in screen coordinates to an aspect-fit,
 * centred position inside this view. `prepare` converts the source bounds and their visible part
 * into view-local coordinates. It then computes `targetBounds`, the bitmap fitted into the view
 * and shifted by `targetTranslationY`, and `initialBounds`, the target shape scaled to cover the
 * source and centred on it. `setFraction` drives a linear interpolation in `onDraw`: the image
 * rectangle and a clip both grow from the source state to the target state. Until the view has a
 * size and a bitmap, the bounds stay empty and nothing is drawn; `onSizeChanged` recomputes them
 * once a size exists.
 */
package ru.oblavan.mizzle.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class PhotoTransitionView extends View {
    /**
     * Bitmap filtering smooths the image, because it is scaled into rectangles of any size on
     * every frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF sourceBounds = new RectF();
    private final RectF sourceVisible = new RectF();
    /**
     * Starting draw rectangle. It has the same aspect ratio as `targetBounds` but is sized to
     * cover `sourceBounds`, so clipping it to `sourceVisible` gives a cropped look at fraction 0.
     */
    private final RectF initialBounds = new RectF();
    private final RectF targetBounds = new RectF();
    private final RectF drawingBounds = new RectF();
    private final RectF drawingClip = new RectF();

    private Bitmap bitmap;
    /**
     * Kept in [0, 1]: 0 draws the source state, 1 draws the target state.
     */
    private float fraction;
    private float targetTranslationY;

    public PhotoTransitionView(Context context) {
        this(context, null);
    }

    public PhotoTransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A `View` without a background may otherwise skip `onDraw`.
        setWillNotDraw(false);
    }

    /**
     * `bounds` and `visibleRect` are in screen coordinates. Subtracting this view's screen
     * location makes them local. If the view has no size yet, the target stays empty until
     * `onSizeChanged`.
     */
    public void prepare(Bitmap bitmap, Rect bounds, Rect visibleRect) {
        this.bitmap = bitmap;
        int[] location = new int[2];
        getLocationOnScreen(location);

        sourceBounds.set(
                bounds.left - location[0],
                bounds.top - location[1],
                bounds.right - location[0],
                bounds.bottom - location[1]
        );
        sourceVisible.set(
                visibleRect.left - location[0],
                visibleRect.top - location[1],
                visibleRect.right - location[0],
                visibleRect.bottom - location[1]
        );
        // `calculateTargetBounds` returns early without touching `initialBounds` when the target
        // is empty. The explicit second call then clears any `initialBounds` left from an earlier
        // `prepare`.
        calculateTargetBounds();
        calculateInitialBounds();
        invalidate();
    }

    public void setFraction(float fraction) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    public void setTargetTranslationY(float targetTranslationY) {
        this.targetTranslationY = targetTranslationY;
        calculateTargetBounds();
        invalidate();
    }

    private void calculateTargetBounds() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            targetBounds.setEmpty();
            return;
        }

        // The smaller ratio fits the whole bitmap inside the view. For example, a 1080x1920 view
        // and an 800x600 bitmap give min(1.35, 3.2) = 1.35, so the image is 1080x810 with top =
        // (1920 - 810) / 2 = 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        // The translation is added to both top and bottom, so only the position changes, not the
        // size.
        targetBounds.set(left, top + targetTranslationY, left + width, top + height + targetTranslationY);
        calculateInitialBounds();
    }

    private void calculateInitialBounds() {
        if (sourceBounds.isEmpty() || targetBounds.isEmpty()) {
            initialBounds.setEmpty();
            return;
        }
        // The larger ratio makes the rectangle cover the source. For example, a 200x200 source and
        // a 1080x810 target give max(0.185, 0.247) ≈ 0.247, so the rectangle is about 267x200. It
        // is centred on the source and overflows it by about 33 px on each side, which the clip
        // hides.
        float scale = Math.max(sourceBounds.width() / targetBounds.width(), sourceBounds.height() / targetBounds.height());
        float width = targetBounds.width() * scale;
        float height = targetBounds.height() * scale;
        initialBounds.set(
                sourceBounds.centerX() - width / 2f,
                sourceBounds.centerY() - height / 2f,
                sourceBounds.centerX() + width / 2f,
                sourceBounds.centerY() + height / 2f
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateTargetBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing is skipped when the bitmap is recycled or either endpoint is unknown.
        if (bitmap == null || bitmap.isRecycled() || initialBounds.isEmpty() || targetBounds.isEmpty()) {
            return;
        }

        drawingBounds.set(
                lerp(initialBounds.left, targetBounds.left),
                lerp(initialBounds.top, targetBounds.top),
                lerp(initialBounds.right, targetBounds.right),
                lerp(initialBounds.bottom, targetBounds.bottom)
        );

        // The clip grows from the visible part of the source to the whole view (0, 0, width,
        // height).
        drawingClip.set(
                lerp(sourceVisible.left, 0f),
                lerp(sourceVisible.top, 0f),
                lerp(sourceVisible.right, getWidth()),
                lerp(sourceVisible.bottom, getHeight())
        );
        // Saving and restoring keeps the clip from affecting anything drawn after this view.
        int checkpoint = canvas.save();
        canvas.clipRect(drawingClip);
        canvas.drawBitmap(bitmap, null, drawingBounds, paint);
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Linear interpolation by the current `fraction`, e.g. a = 100, b = 0, fraction 0.25 gives 75.
     */
    private float lerp(float a, float b) {
        return a + (b - a) * fraction;
    }
}
