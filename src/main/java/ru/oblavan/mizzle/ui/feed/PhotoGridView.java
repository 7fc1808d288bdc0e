/*
 * Lays out a list of feed photos as a grid of image cells, with each cell sized from that photo's
 * width-to-height ratio. setPhotos keeps one child image view per photo, matched by index, and
 * asks for a new layout. onMeasure turns the available width into cell rectangles in photoBounds,
 * and onLayout places child i in rectangle i. One, two, three and four photos each get a fixed
 * arrangement. Five or more are split into one to three full-width rows by scoring every possible
 * split.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.ImageRequests;

public final class PhotoGridView extends ViewGroup {
    /**
     * Holds one rectangle per photo, in this view's own coordinates, rebuilt on each measure pass;
     * entry i belongs to child i and to photos entry i.
     */
    private final List<Rect> photoBounds = new ArrayList<>();
    /**
     * Never null, because setPhotos turns null into an empty list, so calculateLayout can always
     * call size().
     */
    private List<FeedPhoto> photos = Collections.emptyList();

    @SuppressWarnings("unused")
    public PhotoGridView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public PhotoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setPhotos(List<FeedPhoto> photos) {
        // The given list is kept as is and read again on every measure pass. Existing child views
        // are reused and only the shortfall is created, so rebinding with the same count adds and
        // removes nothing.
        this.photos = photos == null ? Collections.emptyList() : photos;
        while (getChildCount() < this.photos.size()) addView(newPhotoView());
        // Extra views are removed from the end. Each one first loses its pending image request,
        // drawable, tag and click listener, so nothing keeps loading into it or pointing from it
        // once it is detached.
        while (getChildCount() > this.photos.size()) {
            int index = getChildCount() - 1;
            ImageView image = (ImageView) getChildAt(index);
            ImageRequests.cancel(image);
            image.setImageDrawable(null);
            image.setTag(null);
            image.setOnClickListener(null);
            removeViewAt(index);
        }
        // An empty grid is GONE, so it takes no space.
        setVisibility(this.photos.isEmpty() ? GONE : VISIBLE);
        // The ratios may change even when the child count does not, so the cells must always be
        // computed again.
        requestLayout();
    }

    /**
     * Resets every child's image, tag and listener but keeps the views, so a later setPhotos can
     * reuse them.
     */
    void clearImages() {
        for (int index = 0; index < getChildCount(); index++) {
            ImageView image = (ImageView) getChildAt(index);
            ImageRequests.cancel(image);
            image.setImageDrawable(null);
            image.setTag(null);
            image.setOnClickListener(null);
        }
    }

    private ImageView newPhotoView() {
        AppCompatImageView image = new AppCompatImageView(getContext());
        image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mizzle_background));
        image.setContentDescription(getResources().getString(R.string.post_photo));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    /**
     * Valid for indexes 0 to getVisiblePhotoCount() - 1; child order matches photo order.
     */
    ImageView getPhotoView(int index) {
        return (ImageView) getChildAt(index);
    }

    int getVisiblePhotoCount() {
        return getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width comes from the parent. The height is whatever the chosen arrangement
        // needs, and the height spec is not consulted.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = calculateLayout(width);
        setMeasuredDimension(width, height);
        // photoBounds is empty while the width is unknown, and then no child has a cell yet.
        for (int index = 0; index < photoBounds.size(); index++) {
            Rect bounds = photoBounds.get(index);
            // Each child is measured to exactly its cell, so its CENTER_CROP image fills the cell.
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < photoBounds.size(); index++) {
            Rect bounds = photoBounds.get(index);
            getChildAt(index).layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    private int calculateLayout(int width) {
        photoBounds.clear();
        int count = photos.size();
        // Returning 0 here leaves photoBounds empty, so no child is measured or placed.
        if (count == 0 || width <= 0) return 0;

        int gap = dp(2);
        // The target height equals the width, so grids of several photos aim for a square.
        int maxHeight = width;
        if (count == 1) {
            float ratio = ratio(photos.get(0));
            // A single photo fills the width at its own ratio, kept between 160dp and 420dp tall.
            // At density 3 and width 1080 px, a 0.5 ratio gives 2160 and is clamped to 1260, while
            // a 2.0 ratio gives 540.
            int height = clamp(Math.round(width / ratio), dp(160), dp(420));
            photoBounds.add(new Rect(0, 0, width, height));
            return height;
        }

        float[] ratios = new float[count];
        boolean allWide = true;
        float ratioSum = 0f;
        for (int index = 0; index < count; index++) {
            ratios[index] = ratio(photos.get(index));
            ratioSum += ratios[index];
            // Stays true only if every photo is more than 1.2 times as wide as it is tall; it
            // selects the stacked and cover-on-top variants below.
            allWide &= ratios[index] > 1.2f;
        }
        float averageRatio = ratioSum / count;

        if (count == 2) return layoutTwo(width, maxHeight, gap, ratios, allWide, averageRatio);
        if (count == 3) return layoutThree(width, maxHeight, gap, ratios, allWide);
        if (count == 4) return layoutFour(width, maxHeight, gap, ratios, allWide);

        float[] rowRatios = new float[count];
        for (int index = 0; index < count; index++) {
            // With five or more photos, each ratio is pulled toward the grid's main shape. If the
            // average ratio is above 1.1, portraits are widened to square; otherwise landscapes
            // are narrowed to square. This way a row never mixes wide and tall cells.
            rowRatios[index] = averageRatio > 1.1f ? Math.max(1f, ratios[index])
                    : Math.min(1f, ratios[index]);
        }
        int[] rows = chooseRows(rowRatios, width, maxHeight, gap);
        return layoutRows(rowRatios, rows, width, gap);
    }

    private int layoutTwo(int width, int maxHeight, int gap, float[] ratios,
                          boolean allWide, float averageRatio) {
        // Two similar, very wide photos are stacked at full width. Each cell gets the shorter of
        // the two natural heights, capped so the pair fits within maxHeight.
        if (allWide && averageRatio > 1.8f && Math.abs(ratios[0] - ratios[1]) < 0.2f) {
            int height = Math.min((maxHeight - gap) / 2,
                    Math.min(Math.round(width / ratios[0]), Math.round(width / ratios[1])));
            photoBounds.add(new Rect(0, 0, width, height));
            photoBounds.add(new Rect(0, height + gap, width, height * 2 + gap));
            return height * 2 + gap;
        }

        // Side by side, both cells share the one height at which their ratio-scaled widths plus
        // the gap fill the width. At width 1080 and gap 6, two squares give height round(1074 / 2)
        // = 537 and a first width of 537.
        int height = Math.min(maxHeight, Math.round((width - gap) / (ratios[0] + ratios[1])));
        int firstWidth = Math.round(height * ratios[0]);
        // Neither cell may be narrower than 96dp; the second cell takes whatever remains up to the
        // right edge.
        firstWidth = clamp(firstWidth, dp(96), width - gap - dp(96));
        photoBounds.add(new Rect(0, 0, firstWidth, height));
        photoBounds.add(new Rect(firstWidth + gap, 0, width, height));
        return height;
    }

    private int layoutThree(int width, int maxHeight, int gap, float[] ratios, boolean allWide) {
        if (allWide) {
            // For three wide photos the first spans the full width at its natural height, but
            // never more than two thirds of the target height.
            int coverHeight = Math.min(Math.round(width / ratios[0]),
                    Math.round((maxHeight - gap) * 0.66f));
            photoBounds.add(new Rect(0, 0, width, coverHeight));
            // The other two share one row whose height fits their widths into the full width,
            // limited to the space left below the cover.
            int bottomHeight = Math.min(maxHeight - coverHeight - gap,
                    Math.round((width - gap) / (ratios[1] + ratios[2])));
            addHorizontalRow(ratios, 1, 2, width, coverHeight + gap, bottomHeight, gap);
            return coverHeight + gap + bottomHeight;
        }

        // Otherwise the first photo becomes a full-height left column. Its width is what its ratio
        // gives at maxHeight, at most three quarters of the width, at least 45% of the width, and
        // it always leaves at least 96dp for the right column.
        int coverWidth = Math.min(Math.round(ratios[0] * maxHeight),
                Math.round((width - gap) * 0.75f));
        coverWidth = clamp(coverWidth, Math.round(width * 0.45f), width - gap - dp(96));
        // right sums the inverse ratios, so each right-hand cell gets height in proportion to its
        // height per width. The lower cell runs down to maxHeight and so absorbs rounding. For
        // width 1080, density 3 and ratios 0.75, 1, 1: coverWidth is min(810, 806) = 806, clamped
        // to 786, and firstHeight is round(1074 / 2) = 537.
        float right = 1f / ratios[1] + 1f / ratios[2];
        int firstHeight = Math.round((maxHeight - gap) * (1f / ratios[1]) / right);
        photoBounds.add(new Rect(0, 0, coverWidth, maxHeight));
        photoBounds.add(new Rect(coverWidth + gap, 0, width, firstHeight));
        photoBounds.add(new Rect(coverWidth + gap, firstHeight + gap, width, maxHeight));
        return maxHeight;
    }

    private int layoutFour(int width, int maxHeight, int gap, float[] ratios, boolean allWide) {
        if (allWide) {
            int coverHeight = Math.min(Math.round(width / ratios[0]),
                    Math.round((maxHeight - gap) * 0.66f));
            photoBounds.add(new Rect(0, 0, width, coverHeight));
            // Three photos share the bottom row, so two gaps come out of the width.
            int bottomHeight = Math.min(maxHeight - coverHeight - gap,
                    Math.round((width - gap * 2f) / (ratios[1] + ratios[2] + ratios[3])));
            addHorizontalRow(ratios, 1, 3, width, coverHeight + gap, bottomHeight, gap);
            return coverHeight + gap + bottomHeight;
        }

        // Uses the same left-column scheme as for three photos, with a two-thirds width cap and an
        // 88dp minimum for the right column.
        int coverWidth = Math.min(Math.round(ratios[0] * maxHeight),
                Math.round((width - gap) * 0.66f));
        coverWidth = clamp(coverWidth, Math.round(width * 0.45f), width - gap - dp(88));
        float right = 1f / ratios[1] + 1f / ratios[2] + 1f / ratios[3];
        // Two gaps separate the three right-hand cells, and the last cell extends to maxHeight so
        // rounding leaves no strip at the bottom.
        float available = maxHeight - gap * 2f;
        int firstHeight = Math.round(available * (1f / ratios[1]) / right);
        int secondHeight = Math.round(available * (1f / ratios[2]) / right);
        photoBounds.add(new Rect(0, 0, coverWidth, maxHeight));
        photoBounds.add(new Rect(coverWidth + gap, 0, width, firstHeight));
        photoBounds.add(new Rect(coverWidth + gap, firstHeight + gap, width,
                firstHeight + gap + secondHeight));
        photoBounds.add(new Rect(coverWidth + gap, firstHeight + secondHeight + gap * 2, width,
                maxHeight));
        return maxHeight;
    }

    /**
     * Tries every in-order split of the photos into one, then two, then three non-empty rows.
     * Because the comparison is strict, a tie keeps the earlier candidate, which has fewer rows.
     */
    private int[] chooseRows(float[] ratios, int width, int targetHeight, int gap) {
        int count = ratios.length;
        int[] best = {count};
        float score = scoreRows(best, ratios, width, targetHeight, gap);

        for (int first = 1; first < count; first++) {
            int[] candidate = {first, count - first};
            float candidateScore = scoreRows(candidate, ratios, width, targetHeight, gap);
            if (candidateScore < score) {
                best = candidate;
                score = candidateScore;
            }
        }
        for (int first = 1; first < count - 1; first++) {
            for (int second = 1; second < count - first; second++) {
                int[] candidate = {first, second, count - first - second};
                float candidateScore = scoreRows(candidate, ratios, width, targetHeight, gap);
                if (candidateScore < score) {
                    best = candidate;
                    score = candidateScore;
                }
            }
        }
        return best;
    }

    /**
     * The score is the distance between the total height and the target, times a penalty. The
     * penalty grows by the fraction by which any row is shorter than 72dp, and by 10% for each row
     * that holds fewer photos than the row above it. For five squares at width 1080, gap 6 and
     * density 3: one row scores about 888, rows {2, 3} total 899 and score 181, and {3, 2} scores
     * 199.
     */
    private float scoreRows(int[] rows, float[] ratios, int width, int targetHeight, int gap) {
        int offset = 0;
        float totalHeight = (rows.length - 1) * gap;
        float penalty = 1f;
        for (int row = 0; row < rows.length; row++) {
            float ratioSum = 0f;
            for (int index = 0; index < rows[row]; index++) ratioSum += ratios[offset + index];
            // This is the height at which the row's ratio-scaled widths plus its gaps exactly fill
            // the width.
            float rowHeight = (width - gap * (rows[row] - 1f)) / ratioSum;
            totalHeight += rowHeight;
            if (rowHeight < dp(72)) penalty += (dp(72) - rowHeight) / dp(72);
            if (row > 0 && rows[row - 1] > rows[row]) penalty *= 1.1f;
            offset += rows[row];
        }
        return Math.abs(totalHeight - targetHeight) * penalty;
    }

    private int layoutRows(float[] ratios, int[] rows, int width, int gap) {
        int top = 0;
        int offset = 0;
        for (int rowCount : rows) {
            float ratioSum = 0f;
            for (int index = 0; index < rowCount; index++) ratioSum += ratios[offset + index];
            int height = Math.round((width - gap * (rowCount - 1f)) / ratioSum);
            addHorizontalRow(ratios, offset, rowCount, width, top, height, gap);
            offset += rowCount;
            top += height + gap;
        }
        // Drops the gap that was added after the last row.
        return top - gap;
    }

    private void addHorizontalRow(float[] ratios, int offset, int count, int width, int top,
                                  int height, int gap) {
        float ratioSum = 0f;
        for (int index = 0; index < count; index++) ratioSum += ratios[offset + index];
        int distributable = width - gap * (count - 1);
        int left = 0;
        for (int index = 0; index < count; index++) {
            // The last cell takes whatever width is left, so rounding never leaves a gap or an
            // overflow at the right edge.
            int itemWidth = index == count - 1 ? width - left
                    : Math.round(distributable * ratios[offset + index] / ratioSum);
            photoBounds.add(new Rect(left, top, left + itemWidth, top + height));
            left += itemWidth + gap;
        }
    }

    private static float ratio(FeedPhoto photo) {
        // A photo with missing or non-positive dimensions is treated as square.
        if (photo.getWidth() <= 0 || photo.getHeight() <= 0) return 1f;
        // Ratios are held within 0.2 to 5, so an extreme strip cannot produce near-zero or
        // oversized cells.
        return Math.max(0.2f, Math.min(5f, photo.getWidth() / (float) photo.getHeight()));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole pixels for the current display.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
