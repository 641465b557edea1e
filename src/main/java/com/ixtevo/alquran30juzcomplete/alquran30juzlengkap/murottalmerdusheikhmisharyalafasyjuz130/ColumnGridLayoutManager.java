/*
 * Grid layout manager that, on large screens, picks the column count whose column width comes
 * closest to the width each column would have if the whole screen were split into the base count.
 * The count is recomputed when the manager is attached to a RecyclerView. If the view has no width
 * yet, a one-shot global layout listener waits for measurement and then applies the result. On
 * other screens the base count is kept.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, and cleared on detach, so the manager doesn't keep a detached view alive;
     * computeSpanCount then returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Copy of the count last passed to setSpanCount; it serves as the base count when the count is
     * recomputed.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns baseSpanCount unchanged when no view is attached, when width is not yet measured, or on
     * screens that are not large.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view isn't measured yet, so the base count is used until the
            // listener runs after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return baseSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayHelper.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // Target column width: the full screen width split into baseSpanCount columns.
            int targetColumnWidth = DisplayHelper.getScreenWidth(context) / baseSpanCount;
            int bestSpanCount = baseSpanCount;
            int bestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            // Tries baseSpanCount to baseSpanCount+8 columns and keeps the count whose column width
            // is closest to the target. Example: width 1200, screen 1200, baseSpanCount 3 gives
            // target 400 and keeps 3; width 800 gives 2 columns of 400, but the search starts at 3,
            // so 3 stays.
            for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
                int candidateSpanCount = baseSpanCount + extraColumns;
                // Integer division; for example 1000 / 3 gives 333.
                int difference = Math.abs((width / candidateSpanCount) - targetColumnWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestSpanCount = candidateSpanCount;
                } else if (difference > lastDifference) {
                    return bestSpanCount;
                }
                lastDifference = difference;
            }
            return bestSpanCount;
        }
        return baseSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the stored count each time the manager is attached.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the mirror in step, so the next attach or layout pass starts from this value.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so it runs only once; before API 16 only the older method name
                // exists.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
