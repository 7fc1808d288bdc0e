/*
 * Adds even gaps between cells of a GridLayoutManager grid. It splits the spacing across each
 * cell's left and right sides by column, puts a bottom gap under every cell and, when edges are
 * included, adds outer margins.
 */
package ru.oblavan.mizzle.ui.photos;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdges;

    GridSpacingDecoration(int spanCount, int spacing, boolean includeEdges) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdges = includeEdges;
    }

    @Override
    public void getItemOffsets(
            @NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state
    ) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;

        // The column is the span the grid placed the item in, so a full-width row before the
        // photos does not shift their columns.
        int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        // With 3 spans and spacing 6, including edges gives left/right of 6/2, 4/4 and 2/6 for
        // columns 0 to 2. Without edges it gives 0/4, 2/2 and 4/0, so each inner gap totals 6.
        if (includeEdges) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) outRect.top = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }
        outRect.bottom = spacing;
    }
}
