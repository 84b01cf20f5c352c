/*
 * Event pairing a lifecycle State with a MusicLifecycleObject. The constructor stores both through
 * the setters, so any later rule added to a setter also applies at construction.
 */
package com.velsatra.bard.core.events;

import com.velsatra.bard.util.MusicLifecycleObject;

public class MusicLifecycleEvent {
    private State state;
    private MusicLifecycleObject musicLifecycleObject;

    public MusicLifecycleEvent(State state, MusicLifecycleObject musicLifecycleObject) {
        setState(state);
        setMusicLifecycleObject(musicLifecycleObject);
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return this.state;
    }

    public void setMusicLifecycleObject(MusicLifecycleObject musicLifecycleObject) {
        this.musicLifecycleObject = musicLifecycleObject;
    }

    public MusicLifecycleObject getMusicLifecycleObject() {
        return this.musicLifecycleObject;
    }

    /**
     * REQUEST and RESPONSE constants come in first-time and regular forms, plus a state for a
     * process closed by the service itself.
     */
    public enum State {
        REQUEST_INFO_FIRST,
        RESPONSE_INFO_FIRST,
        REQUEST_INFO,
        RESPONSE_INFO,
        PROCESS_CLOSED_BY_SERVICE_ITSELF
    }
}
