package com.velsatra.bard.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab strip of the Library pager; it behaves exactly like MenuTabStrip.
 */
public class LibraryTabStrip extends MenuTabStrip {

    public LibraryTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
