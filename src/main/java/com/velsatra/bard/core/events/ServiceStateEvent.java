package com.velsatra.bard.core.events;

/**
 * Tells whether the media service is running.
 */
public class ServiceStateEvent {
    private boolean state;

    public ServiceStateEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return this.state;
    }
}
