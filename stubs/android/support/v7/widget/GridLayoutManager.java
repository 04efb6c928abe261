/*
 * Plain stand-in for the Android Support Library's GridLayoutManager (see RecyclerView here): it
 * keeps the span count and, like the real one, sets it through setSpanCount when it is made.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // No check here; the library throws below one.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
