/*
 * Carries an album-per-row count as an immutable event value.
 */
package com.velsatra.bard.core.events;

public class AlbumsPerRowEvent {
    private int count;

    public AlbumsPerRowEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }
}
