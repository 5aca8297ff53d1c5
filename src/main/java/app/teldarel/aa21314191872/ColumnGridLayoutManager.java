package app.teldarel.aa21314191872;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 * Grid layout manager which detects the column width
 * and automatically tries to fill the screen with that
 * desired width (using up to 8 extra columns) to avoid empty holes
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * This field has no initializer, so the value written by the overridden setSpanCount during
     * the super constructor survives construction.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Applies the column count once the view has a measured width, then removes itself so it runs
     * only once.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView hostView;

        public LayoutListener(RecyclerView hostView) {
            this.hostView = hostView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                hostView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                hostView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(resolveSpanCount(spanCount));
        }
    }

    protected final int resolveSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            /*
             * We don't have any width measured yet, so wait for this to happen and set the columns
             * after we measured the width
             *
             * Else measurements would fail
             */
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultSpanCount;
        } else {
            Context ctx = recyclerView.getContext();
            
            if (ScreenUtils.useAdaptiveColumns(ctx)) {
                int width = recyclerView.getWidth();
                // The target column width is the full screen width divided by the base count. The
                // loop below tries base to base + 8 columns and keeps the count whose width comes
                // closest to that target. Example: screen 1080 px with base 2 gives a target of
                // 540. For a 1600 px view, 2 columns give 800 (off by 260), 3 give 533 (off by 7)
                // and 4 give 400 (off by 140). The gap grows again after 3, so the loop stops and
                // returns 3.
                int desiredWidth = ScreenUtils.getScreenWidth(ctx) / defaultSpanCount;
                int newColumns = defaultSpanCount;
                int currentDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                for (int i = 0; i < 9; ++i) {
                    int newCols = defaultSpanCount + i;

                    int actItemWidth = width / newCols;
                    int diff = Math.abs(actItemWidth - desiredWidth);

                    /*
                     * Find the next granularity which fits best
                     * one point is important: It never makes sense
                     * to lower the amount of columns
                     */
                    if (diff < currentDiff) {
                        currentDiff = diff;
                        newColumns = newCols;
                    } else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }

                return newColumns;
            } else {
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerRef = new WeakReference<RecyclerView>(view);
        // The resolved count is applied through super.setSpanCount, so the base count stays the
        // same for the next attach.
        super.setSpanCount(resolveSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared on detach so resolveSpanCount falls back to the base count until the next
        // attach.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // The base count that resolveSpanCount and the layout listener start from. The counts
        // they resolve bypass this method.
        this.spanCount = spanCount;
    }
}
