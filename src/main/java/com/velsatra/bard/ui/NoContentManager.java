/*
 * Makes a full-size, centred grey message TextView for an empty library list, an empty search
 * result or an empty queue. The three public builders differ only in the string resource they hand
 * to build.
 */
package com.velsatra.bard.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;

/**
 * Builds the centred message shown when a list is empty. The caller adds the returned view to its
 * empty-view FrameLayout; the container is only used for its context.
 */
public class NoContentManager {

    public static View buildNoContentViewForDataFragment(Bard bard, FrameLayout container) {
        return build(bard, container, R.string.no_content_library);
    }

    public static View buildNoContentViewForSearchDataFragment(Bard bard, FrameLayout container) {
        return build(bard, container, R.string.no_content_search);
    }

    public static View buildNoContentViewForQueue(Bard bard, FrameLayout container) {
        return build(bard, container, R.string.no_content_queue);
    }

    /**
     * The view is created with the container's context, while padding, size and colour come from
     * bard's resources. The text size is set in pixels because getDimensionPixelSize has already
     * converted the dimension.
     */
    private static View build(Bard bard, FrameLayout container, int textRes) {
        TextView text = new TextView(container.getContext());
        // MATCH_PARENT in both directions lets the centre gravity place the message in the middle
        // of the whole empty area.
        text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int padding = bard.getResources().getDimensionPixelSize(R.dimen.default_margin_big);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, bard.getResources().getDimensionPixelSize(R.dimen.text_medium));
        text.setTextColor(bard.getResources().getColor(R.color.concrete));
        text.setText(textRes);
        return text;
    }
}
