/*
 * Plain stand-in for the Android Support Library's RecyclerView, which no reachable registry
 * serves and which would outgrow all its callers. It lays out no children; it only keeps its
 * layout manager and tells it when the view is attached to or detached from a window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (isAttachedToWindow() && (layoutManager != null)) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        // Unlike the library, does not throw when the layout manager already belongs to another
        // RecyclerView.
        layoutManager = layout;
        if (isAttachedToWindow() && (layoutManager != null)) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
