package com.dorretec.temollaarnon;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager
{
    /**
     * Must stay without an initializer. The GridLayoutManager constructor sets it through the
     * setSpanCount override, and an initializer would overwrite that value afterwards.
     */
    protected int spanCount;
    /**
     * The count given at construction, from which each recalculation starts.
     */
    protected final int baseSpanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(Context context, int spans)
    {
        super(context, spans);
        baseSpanCount = spans;
    }


    protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView list;

        /**
         * One-shot listener that recomputes the span count after the list's first layout.
         */
        public SpanCountUpdater(RecyclerView list)
        {
            this.list = list;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) list.getLayoutManager()).setSpanCount(calculateSpanCount(baseSpanCount));
        }
    }


    /**
     * On large screens, returns a count of at least spans whose column width is nearest to screen
     * width / spans. Example: screen 800, spans 2 gives desired 400. For a list width of 1280:
     * 2→640 (diff 240), 3→426 (diff 26), 4→320 (diff 80, worse, stop), result 3. Callers pass
     * the constructor's count, so a list attached again gets the same result.
     */
    protected final int calculateSpanCount(int spans)
    {
        RecyclerView list = recyclerView.get();

        if (list == null)
            return spans;

        // Zero width means the list is not laid out yet.
        if (list.getWidth() == 0)
        {
            // recompute once the list has been laid out
            list.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(list));
            return spans;
        }

        Context context = list.getContext();
        if (ScreenUtils.isLargeScreen(context))
        {
            int listWidth = list.getWidth();
            int desiredWidth = ScreenUtils.getScreenWidth(context) / spans;
            // Tries at most spans through spans + 8.
            int slice  = 9;
            int closestDifference = Integer.MAX_VALUE;
            int bestSpan = spans;
            int previousDifference = Integer.MAX_VALUE;
            // try span counts from spans upwards, picking the one whose column width is closest to the desired width
            for (int i = 0; i < slice; i++)
            {
                int testSpan = spans + i;
                int column = listWidth / testSpan;
                int difference = Math.abs(column - desiredWidth);
                if (difference < closestDifference)
                {
                    bestSpan = testSpan;
                    closestDifference = difference;
                }
                else if (difference > previousDifference)
                {
                    break;
                }

                previousDifference = difference;
            }

            return bestSpan;
        }

        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // With no list, calculateSpanCount returns its argument unchanged.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spans)
    {
        super.setSpanCount(spans);
        spanCount = spans;
    }
}
