package com.velsatra.bard.core.events;

/**
 * Playback command or answer between the UI and the service. The id carries the song id, or the
 * shuffle code (0 off, 1 on) or repeat code (0 off, 1 current, 2 all). Both fields are mutable, so
 * one instance can be reused.
 */
public class ApplicationServiceCommunication {
    private Event event;
    private int id;

    public enum Event {
        NO_EVENT,
        REQUEST_PLAY,
        REQUEST_PAUSE,
        REQUEST_RESUME,
        REQUEST_NEXT,
        REQUEST_PREVIOUS,
        REQUEST_REMOVE,
        REQUEST_CHANGE_SHUFFLE_STATE,
        REQUEST_CHANGE_REPEAT_STATE,
        RESPONSE_PLAY,
        RESPONSE_PAUSE,
        RESPONSE_RESUME,
        RESPONSE_REMOVE,
        RESPONSE_CHANGE_SHUFFLE_STATE,
        RESPONSE_CHANGE_REPEAT_STATE
    }

    public ApplicationServiceCommunication(Event event, int id) {
        this.event = event;
        this.id = id;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
