package com.pelmero.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int                         spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The argument is the requested base span count. When adaptive layout is on, the result may be
     * larger, by up to 8 extra columns.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Before the first layout the width is 0 and no column width can be derived. The count is
        // left unchanged and recomputed once a global layout has happened.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutRefreshListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int baseScreenWidth = ScreenUtils.getBaseScreenWidth(context);
            // Target column width on the base screen. For example, 1080 / 3 = 360.
            int idealColumnWidth = baseScreenWidth / spanCount;
            int prevColumnWidthError = Integer.MAX_VALUE;
            int newSpanCount = spanCount;
            int minimumColumnWidthError = Integer.MAX_VALUE;
            final int MAX_ADDED_COLUMN_COUNT = 9;
            // Try increasing span counts and keep the one whose column width
            // comes closest to the ideal width; stop once the error grows.
            for (int i = 0; i < MAX_ADDED_COLUMN_COUNT; ++i) {
                int modifiedSpanCount = spanCount + i;
                // Example: a 1440-pixel-wide view with base 3 tries 3 columns of 480 (error 120),
                // then 4 of 360 (error 0), then 5 of 288 (error 72). The error has grown, so the
                // loop stops and keeps 4.
                int modifiedColumnWidth = recyclerViewWidth / modifiedSpanCount;
                int columnWidthError =
                    Math.abs(modifiedColumnWidth - idealColumnWidth);
                if (columnWidthError < minimumColumnWidthError) {
                    minimumColumnWidthError = columnWidthError;
                    newSpanCount = modifiedSpanCount;
                } else if (columnWidthError > prevColumnWidthError) {
                    break;
                }
                prevColumnWidthError = columnWidthError;
            }
            spanCount = newSpanCount;
        }
        return spanCount;
    }

    protected final class LayoutRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutRefreshListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first, so it fires only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The span count is recomputed from the requested count in the field. The adjusted
            // value goes to the superclass only, so the field keeps the requested count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Only a weak reference is kept, so the manager does not keep a detached RecyclerView
        // alive.
        recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // The field keeps the count requested from outside, so calculateSpanCount always starts
        // from it and not from a count it adjusted before.
        spanCount = count;
    }
}
