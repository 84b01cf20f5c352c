/*
 * RecyclerView that watches the adapter's item count and a loading flag to work out whether an
 * empty view, a loading view or the list should show. It passes these visibility codes to a
 * MotionListener rather than applying them itself. An observer moves from the old adapter to the
 * new one on each setAdapter, so insertions, removals and full changes re-run the check. Scroll,
 * scroll-state and draw events go to the same listener, and scrolling by touch can be switched
 * off.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SuperRecyclerView extends RecyclerView {

    private int emptyVisible;
    private int loadingVisible;
    private int recyclerVisible;
    private MotionListener motionListener;
    private boolean finishedLoadingData = false;
    private boolean sticky = false;
    /**
     * Package-visible; read on each touch to decide whether drags may scroll the list.
     */
    boolean scrollingEnabled = true;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Reacts only to full changes, insertions and removals; other adapter notifications do not
     * re-run the check.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the old adapter before the swap, so it never hears from an adapter
        // the view no longer shows.
        final Adapter oldAdapter = getAdapter();

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        // Also runs when the new adapter is null, in which case checkIfEmpty does nothing.
        checkIfEmpty();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (motionListener != null) {
            motionListener.onDrawCalled();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);

        if (motionListener != null) {
            motionListener.onScrolled(this, dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (motionListener != null) {
            motionListener.onScrollStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // A drag that starts on a row is not taken over as a scroll while scrolling is refused.
        return scrollingEnabled && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While scrolling is off the base class still gets the event, but returning false claims
        // none of it. After an ACTION_DOWN, the rest of that gesture is not sent here.
        if (!scrollingEnabled) {
            super.onTouchEvent(motionEvent);
            return false;
        }
        else {
            return super.onTouchEvent(motionEvent);
        }
    }

    /**
     * In sticky mode a single item still counts as empty. With sticky on, one item and loading not
     * finished, the result is empty GONE, loading VISIBLE and list GONE. After
     * setFinishedLoadingData(true), the same count gives empty VISIBLE instead. Nothing is
     * reported while no adapter is set.
     */
    public void checkIfEmpty() {
        if (getAdapter() != null) {
            final boolean emptyViewVisible = (getAdapter().getItemCount() > (sticky ? 1 : 0) ? false : true);

            if (finishedLoadingData) {
                emptyVisible = emptyViewVisible ? VISIBLE : GONE;
                loadingVisible = GONE;
                recyclerVisible = !emptyViewVisible ? VISIBLE : GONE;
            }
            else {
                emptyVisible = GONE;
                loadingVisible = emptyViewVisible ? VISIBLE : GONE;
                recyclerVisible = !emptyViewVisible ? VISIBLE : GONE;
            }

            if (motionListener != null) {
                motionListener.onVisibilityChanged(emptyVisible, loadingVisible, recyclerVisible);
            }
        }
    }

    public void setFinishedLoadingData(boolean finishedLoadingData) {
        this.finishedLoadingData = finishedLoadingData;
        checkIfEmpty();
    }

    /**
     * Takes effect only at the next check, since none runs here.
     */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    // Setters and getters

    public void setMotionListener(MotionListener motionListener) {
        this.motionListener = motionListener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    // Callbacks

    public interface MotionListener {
        void onVisibilityChanged(int empty, int loading, int recyclerView);

        void onScrolled(RecyclerView view, int deltaX, int deltaY);

        void onScrollStateChanged(int newState);

        void onDrawCalled();
    }
}
