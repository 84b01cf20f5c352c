/*
 * Immutable event carrying a single integer id.
 */
package com.velsatra.bard.core.events;

public class PlayedImmediatelyEvent {
    private int id;

    public PlayedImmediatelyEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
