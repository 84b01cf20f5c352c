/*
 * Mutable seek message pairing an Event kind with an integer value.
 */
package com.velsatra.bard.core.events;

public class MusicSeekEvent {
    private int value;
    private Event event;

    public enum Event {
        NO_EVENT,
        REQUEST_SEEK,
        RESPONSE_SEEK
    }

    /**
     * The parameters are in the order event then value, while the fields are declared value first.
     */
    public MusicSeekEvent(Event event, int value) {
        this.value = value;
        this.event = event;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }
}
