/*
 * Keeps a thumbnail square by passing the width spec as the height spec as well. The image view
 * then measures its height under the same constraint as its width.
 */
package ru.oblavan.mizzle.ui.photos;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** A grid thumbnail whose height follows its width. */
public final class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
