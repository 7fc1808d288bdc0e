/*
 * Renders a bitmap as a round image by painting a circle with a BitmapShader rather than clipping
 * the canvas. Each time the bounds change, the shader's local matrix is rebuilt so the image
 * covers the bounds and is centred. The circle drawn in draw() then shows the middle of the
 * picture. Alpha and colour filter are applied to the single Paint.
 */
package ru.oblavan.mizzle.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Draws a shared bitmap centre-cropped into a circle; the bitmap is never recycled here. */
public final class CircleBitmapDrawable extends android.graphics.drawable.Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        // The larger ratio makes the image cover the bounds in both directions. For example, a
        // 200x100 bitmap in 50x50 bounds gives max(0.25, 0.5) = 0.5, a 100x50 image whose extra
        // width is cropped.
        float scale = Math.max(
            bounds.width() / (float) bitmap.getWidth(),
            bounds.height() / (float) bitmap.getHeight()
        );
        matrix.setScale(scale, scale);
        // This is the centring offset. For that 100x50 scaled image with bounds at left 0, x moves
        // by (50 - 100) / 2 = -25, so 25 px hang off each side.
        matrix.postTranslate(
            bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
            bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f
        );
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
            Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
