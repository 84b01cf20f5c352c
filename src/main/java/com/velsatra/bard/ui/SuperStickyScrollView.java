/*
 * Adds the same listener and touch handling as SuperScrollView to StickyScrollView from the
 * StickyScrollViewItems library. Its listener receives this subclass in onScrolled. Each
 * constructor enables scrolling through setScrollingEnabled(true), which also lets parents
 * intercept touches again.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;

public class SuperStickyScrollView extends StickyScrollView {

    private MotionListener motionListener;
    boolean scrollingEnabled;

    public SuperStickyScrollView(Context context) {
        this(context, null, 0);
    }

    public SuperStickyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperStickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScrollingEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (motionListener != null) {
            motionListener.onDrawCalled();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (motionListener != null) {
            // Reports the change since the last position; left going from 0 to 30 with top
            // unchanged gives deltaX 30 and deltaY 0.
            motionListener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With scrolling off the event still reaches the base class, but returning false leaves it
        // unconsumed.
        if (!scrollingEnabled) {
            super.onTouchEvent(motionEvent);
            return false;
        }
        else {
            return super.onTouchEvent(motionEvent);
        }
    }

    // Setters and getters

    public void setMotionListener(MotionListener motionListener) {
        this.motionListener = motionListener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
        // Passing !scrollingEnabled asks the parents not to intercept touches while scrolling is
        // off.
        requestDisallowInterceptTouchEvent(!scrollingEnabled);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    // Callbacks

    public interface MotionListener {
        void onVisibilityChanged(int empty, int loading, int recyclerView);

        void onScrolled(SuperStickyScrollView scrollView, int deltaX, int deltaY);

        void onScrollStateChanged(int newState);

        void onDrawCalled();
    }
}
