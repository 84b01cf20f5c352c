/*
 * Immutable holder for one of ten media button requests: the event is set once in the constructor,
 * stored as given even if null, and only read through getEvent.
 */
package com.velsatra.bard.core.events;

/**
 * A media button command for the service.
 */
public class HeadsetCommandEvent {
    private Event event;

    public enum Event {
        REQUEST_PLAY_PAUSE,
        REQUEST_PLAY,
        REQUEST_PAUSE,
        REQUEST_STOP,
        REQUEST_NEXT,
        REQUEST_PREVIOUS,
        REQUEST_MUTE,
        REQUEST_MUSIC,
        REQUEST_CLOSE,
        REQUEST_EJECT
    }

    public HeadsetCommandEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }
}
