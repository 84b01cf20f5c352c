// Stand-in for emilsjolander's StickyScrollViewItems StickyScrollView (served by no registry).
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A plain ScrollView: children scroll normally and nothing sticks to the top.
 */
public class StickyScrollView extends ScrollView {

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
