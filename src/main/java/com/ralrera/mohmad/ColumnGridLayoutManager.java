package com.ralrera.mohmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Chooses a span count for the grid layout which can be used by a RecyclerView
 * which provides a similar behavior to GridView columns. The span count is
 * chosen which results in items with a similar width to the span count used
 * to place those items on a normal handset-sized screen (which determines
 * the initial default span count).
 */
public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /** WeakReference to the RecyclerView using the layout manager. */
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<>(null);
    /** Current span count. */
    protected int spanCount;
    /** Span count given to the constructor, used on a normal handset-sized screen. */
    protected final int handsetSpanCount;
    /**
     * Creates the layout manager with the given span count.
     * @param context Calling context/activity.
     * @param spanCount Span count desired to display items with a width
     *                  similar to the same span count when used on a normal
     *                  handset-sized screen.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        handsetSpanCount = spanCount;
        }

    /**
     * Returns spanCount unchanged when no RecyclerView is attached, when it has not been laid out
     * yet (width 0, in which case a one-shot listener recomputes later), or when the screen is not
     * large. spanCount must be positive because it is used as a divisor.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
            }
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer =
                    recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener
                    (new SpanCountUpdater(recyclerView));
            return spanCount;
            }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int itemWidth = ScreenUtils.getHandsetWidth(context);
            final int refSpanCount = spanCount;
            // Example: a handset width of 360 and spanCount 2 give thresh 180. For a width of
            // 1000, spans 2 to 6 give deltas 320, 153, 70, 20 and 14. Span 7 gives 38, which is
            // larger, so the search stops and 6 is chosen.
            final int thresh = itemWidth / refSpanCount;
            int newSpanCount = spanCount;
            final int recyclerViewWidth = recyclerView.getWidth();
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = minDelta;
            // Try up to nine alternatives for span count and choose the span
            // count which produces an item width closest to that used on a
            // normal handset-sized screen. Search stops once the delta
            // starts increasing.
            for (int i = 0; i < 9; ++i) {
                int newSpan = refSpanCount + i;
                int itemWidthNew = recyclerViewWidth / newSpan;
                int delta = Math.abs(itemWidthNew - thresh);
                if (delta < minDelta) {
                    minDelta = delta;
                    newSpanCount = newSpan;
                    } else if (delta > lastDelta) {
                    break;
                    }
                lastDelta = delta;
                }
            spanCount = newSpanCount;
            }
            return spanCount;
        }

    /**
     * Called when RecyclerView is attached to window. Stores a weak
     * reference to the recyclerView.
     * @param recyclerView RecyclerView to which the layout manager is being
     *                     attached.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // Starts from the handset span count, so a re-attach does not build on the adjusted one.
        int spanCount = computeSpanCount(handsetSpanCount);
        setSpanCount(spanCount);
        }

    /**
     * Called when RecyclerView is detached from window. Releases weak
     * reference to the recyclerView.
     * @param view RecyclerView from which the layout manager is being detached.
     * @param recycler RecyclerView recycler.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
        }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
        }

    /**
     * Updates the column layout manager based on the RecyclerView view
     * width after the first global layout update, which happens later than
     * when onAttachedToWindow() is called.
     */
    protected final class SpanCountUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Updates column layout manager based on its recycler view width.
         * @param recyclerView Recycler view used.
         */
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            }

        /** Recycler view. */
        private RecyclerView recyclerView;

        /**
         * Called when global view layout changes. Removes this listener and
         * recomputes the span count.
         */
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that each registration recomputes only once.
            // Before Jelly Bean only the older method name exists.
            // Remove listener to avoid repeated execution.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener
                        (this);
                } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            GridLayoutManager manager =
                    (GridLayoutManager)recyclerView.getLayoutManager();
            // If the width is still 0, computeSpanCount registers another listener rather than
            // guessing.
            int spanCount = computeSpanCount(handsetSpanCount);
            manager.setSpanCount(spanCount);
            }
        }
}
