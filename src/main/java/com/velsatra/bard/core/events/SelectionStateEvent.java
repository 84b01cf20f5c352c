/*
 * Mutable event carrying whether selection mode is active.
 */
package com.velsatra.bard.core.events;

/**
 * The setter allows the same instance to be reposted with a new state.
 */
public class SelectionStateEvent {
    private boolean selectionActive;

    public SelectionStateEvent(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    public boolean isSelectionActive() {
        return this.selectionActive;
    }
}
