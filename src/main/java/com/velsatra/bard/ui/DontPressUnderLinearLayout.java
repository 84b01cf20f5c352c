/*
 * A LinearLayout that consumes every touch reaching its own onTouchEvent, so touches stop here,
 * and reports each finger lift to a listener.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DontPressUnderLinearLayout extends LinearLayout {
    private Callbacks callbacks;

    public interface Callbacks {
        void onTouched();
    }

    public DontPressUnderLinearLayout(Context context) {
        super(context);
    }

    public DontPressUnderLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && callbacks != null) {
            callbacks.onTouched();
        }
        // Returning true even for ACTION_DOWN keeps the rest of the gesture coming here.
        return true;
    }
}
