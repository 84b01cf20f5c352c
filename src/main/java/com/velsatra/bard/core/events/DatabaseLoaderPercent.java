package com.velsatra.bard.core.events;

/**
 * Carries the progress of the library loader, in percent. The value is not checked.
 */
public class DatabaseLoaderPercent {
    private int percent;

    public DatabaseLoaderPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return this.percent;
    }
}
