/*
 * Base fragment that holds an id, display text and a selection flag, and tracks whether it is
 * shown: onCreate marks it visible, onDestroy marks it not, and onHiddenChanged mirrors the hidden
 * flag and then calls the onShow or onHide hook that subclasses override.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BardFragment extends Fragment {

    private String      fragmentId;
    private String      textToShow;
    private boolean     selectionActive;
    private boolean     visibleOnUi;            // True if visible on UI, false otherwise

    public BardFragment() {

        this.fragmentId         = null;
        this.textToShow         = null;
        this.selectionActive    = false;
        this.visibleOnUi        = false;
        
    }

    public void setVisibleOnUi(boolean visibleOnUi) {
        this.visibleOnUi = visibleOnUi;
    }
    public boolean isVisibleOnUi() {
        return visibleOnUi;
    }

    public String getFragmentId() {
        return fragmentId;
    }
    public void setFragmentId(String fragmentId) {
        this.fragmentId = fragmentId;
    }


    public String getTextToShow() {
        return textToShow;
    }
    public void setTextToShow(String textToShow) {
        this.textToShow = textToShow;
    }


    public boolean isSelectionActive() {
        return selectionActive;
    }
    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visibleOnUi = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        visibleOnUi = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // visibleOnUi is updated before the hook runs, so onShow and onHide overrides already read
        // the new state.
        visibleOnUi = !hidden;
        if (hidden) {
            onHide();
        }
        else {
            onShow();
        }
    }

    /**
     * Called from onHiddenChanged when the fragment is unhidden, not on first creation; empty by
     * default.
     */
    public void onShow() {
        // To Override
    }

    public void onHide() {
        // To Override
    }

    /**
     * Empty hook for subclasses to override; nothing in this class calls it.
     */
    public void onUnselectAllItems() {
        // To Override
    }

}
