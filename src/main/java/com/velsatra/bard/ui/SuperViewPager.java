/*
 * Lets callers switch off a ViewPager's swipe handling through setScrollingEnabled, while
 * setCurrentItem keeps working.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe gestures can be turned off. Pages can still be changed from code.
 */
public class SuperViewPager extends ViewPager {

    private boolean scrollingEnabled = true;

    public SuperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, super is not called, so the pager neither takes touches from its pages
        // nor drags.
        return this.scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.scrollingEnabled && super.onTouchEvent(event);
    }
}
