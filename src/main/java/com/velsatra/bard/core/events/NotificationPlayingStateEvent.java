package com.velsatra.bard.core.events;

/**
 * Tells the notification whether music is playing. The flag is mutable, so one instance can be
 * reused.
 */
public class NotificationPlayingStateEvent {
    private boolean playing;

    public NotificationPlayingStateEvent(boolean playing) {
        this.playing = playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return this.playing;
    }
}
