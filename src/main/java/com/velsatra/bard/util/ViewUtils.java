package com.velsatra.bard.util;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * True when the point lies inside the view's bounds, translation included. x and y are in the
     * coordinates of the view's parent.
     */
    public static boolean hitTest(View v, int x, int y) {
        int tx = (int) (v.getTranslationX() + 0.5f);
        int ty = (int) (v.getTranslationY() + 0.5f);
        return x >= v.getLeft() + tx && x <= v.getRight() + tx && y >= v.getTop() + ty && y <= v.getBottom() + ty;
    }
}
