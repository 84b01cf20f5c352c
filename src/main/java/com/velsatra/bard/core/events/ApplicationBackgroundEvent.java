package com.velsatra.bard.core.events;

/**
 * Carries the lifecycle step an activity has just gone through.
 */
public class ApplicationBackgroundEvent {
    private State state;

    public enum State {
        CREATE,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY
    }

    public ApplicationBackgroundEvent(State state) {
        this.state = state;
    }
}
