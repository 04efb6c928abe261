package com.evnevo.kumpulandoaharianlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically selects an optimal number of columns based on the physical size of the display.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;

    // Keep a reference to attached recycler
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns minSpanCount while the view is unattached or not yet measured; the real count is set
     * after the first layout.
     */
    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return minSpanCount;

        // Callback for initial presentation, where width is zero before first layout.
        // Use this to re-call with the correct width when layout is complete.
        if (recyclerView.getWidth() == 0) {
            // Each call made at zero width adds a new listener; each one removes itself after it
            // runs.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return minSpanCount;
        }

        // Compute span count if width is known
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // The preferred column width is the screen width split into minSpanCount columns, e.g.
            // 1200 px / 3 = 400 px.
            final int preferredColumnWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
            int viewWidth, delta, minimalDelta = Integer.MAX_VALUE, optimalSpanCount = minSpanCount;
            int previousDelta = minimalDelta;
            // Up to nine counts starting at minSpanCount are tried, picking the one whose column
            // width is nearest the preferred width.
            for (int i = minSpanCount; i < minSpanCount + 9; i++) {
                viewWidth = recyclerViewWidth / i;
                delta = Math.abs(viewWidth - preferredColumnWidth);
                // Example: a 1000 px view with a 400 px target gives 333 at 3 (delta 67) and 250
                // at 4 (delta 150), so the search stops and 3 is kept.
                if (delta < minimalDelta) {
                    minimalDelta = delta;
                    optimalSpanCount = i;
                } else if (delta > previousDelta) {
                    // If the previous delta was smaller, stop checking
                    break;
                }
                previousDelta = delta;
            }
            return optimalSpanCount;
        } else {
            return minSpanCount;
        }
    }

    // Hook when attached
    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    // Hook when detached
    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The applied count is stored so later recomputations start from the current value.
        this.spanCount = spanCount;
    }

    // When initial layout is complete, update span count
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        // Reference bound view
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override public final void onGlobalLayout() {
            // Remove ourself
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set span count
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
