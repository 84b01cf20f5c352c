/*
 * Fragment that keeps a placeholder View and reports whether that view is currently VISIBLE.
 */
package com.velsatra.bard.core.fragments;

import android.view.View;

public class BardToggleFragment extends BardFragment {

    private View placeholder;

    public BardToggleFragment() {
        super();
    }

    public void setPlaceholder(View placeholder) {
        this.placeholder = placeholder;
    }
    public View getPlaceholder() {
        return placeholder;
    }

    /**
     * setPlaceholder must have been called first; GONE and INVISIBLE both count as not visible.
     */
    public boolean isPlaceholderVisible() {
        return (placeholder.getVisibility() == View.VISIBLE);
    }

}
