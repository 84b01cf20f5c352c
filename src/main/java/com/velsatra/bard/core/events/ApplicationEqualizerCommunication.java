/*
 * All three fields are mutable through setters.
 */
package com.velsatra.bard.core.events;

/**
 * Message object carrying an Event kind, an integer value and a flag recording whether the user
 * requested it.
 */
public class ApplicationEqualizerCommunication {
    private Event event;
    private int value;
    private boolean userRequested;

    /**
     * Holds NO_EVENT, five numbered REQUEST constants, five numbered RESPONSE constants and
     * REQUEST_ALL; the integer value travels alongside whichever constant is set.
     */
    public enum Event {
        NO_EVENT,
        REQUEST_0,
        REQUEST_1,
        REQUEST_2,
        REQUEST_3,
        REQUEST_4,
        RESPONSE_0,
        RESPONSE_1,
        RESPONSE_2,
        RESPONSE_3,
        RESPONSE_4,
        REQUEST_ALL
    }

    public ApplicationEqualizerCommunication(Event event, int value, boolean userRequested) {
        this.event = event;
        this.value = value;
        this.userRequested = userRequested;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setUserRequested(boolean userRequested) {
        this.userRequested = userRequested;
    }

    public boolean isUserRequested() {
        return this.userRequested;
    }
}
