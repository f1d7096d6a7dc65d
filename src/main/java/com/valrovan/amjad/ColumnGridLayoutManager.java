package com.valrovan.amjad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can raise the span count so that columns come close to the width allowed
 * by DisplayHelper.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Held weakly so this manager does not keep a detached RecyclerView alive. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * defaultValue must be above 0 because it is used as a divisor. The result is never below
     * defaultValue.
     */
    protected final int computeSpanCount(int defaultValue) {
        int result;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            result = defaultValue;
        } else  if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view has not been laid out yet. The listener recomputes the
            // count once layout has happened.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            result = defaultValue;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayHelper.isAdaptiveGrid(context)) {
                int oldDiff = Integer.MAX_VALUE;
                int newDiff;
                result = defaultValue;
                int screenWidth = recyclerView.getWidth();

                // calculate the maximum column width:
                int maxColumnWidth = DisplayHelper.getGridWidth(context) / defaultValue;

                // try with an increased column count (but no more than another eight)
                for (int i = 0; i < 9; i++) {
                    int numberOfColumns = defaultValue + i;
                    int columnWidth = screenWidth / numberOfColumns;
                    newDiff = Math.abs(columnWidth - maxColumnWidth);
                    // On equal differences the smaller column count is kept.
                    if (newDiff < oldDiff) {
                        // The current column count yields a smaller difference between column width and 'max' width; use this count and iterate further
                        result = numberOfColumns;
                        oldDiff = newDiff;
                    } else if (newDiff > oldDiff) {
                        // Max difference passed; current column count yields the best result
                        break;
                    }
                }
            } else {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Each recalculation starts from the configured columnCount, so attaching again gives the
        // same count.
        int spanCount = computeSpanCount(columnCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The constructor's call records the configured count; computed counts leave it as it is.
        if (columnCount == 0) columnCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // removeGlobalOnLayoutListener is the pre-API-16 name. The listener is removed first
            // so that it fires only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the RecyclerView's layout manager is a GridLayoutManager; the cast throws
            // otherwise.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }

}
