/*
 * FrameLayout whose touch handling can be replaced by a TouchEvent handler set from outside.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableFrameLayout extends FrameLayout {

    private TouchEvent touchEvent;

    public void setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    public TouchableFrameLayout(Context context) {
        this(context, null);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With a handler set, its result alone decides whether the event is consumed, and the base
        // handling is skipped. Without one, the base class handles the event.
        return touchEvent != null ? touchEvent.onTouchEvent(ev) : super.onTouchEvent(ev);
    }

    public interface TouchEvent {
        boolean onTouchEvent(MotionEvent event);
    }
}
