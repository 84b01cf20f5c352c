/*
 * Event carrying a player position and its maximum, with no percentage stored.
 */
package com.velsatra.bard.core.events;

/**
 * A receiver derives the fraction itself, e.g. 30000 of 120000 is 25 percent, and must handle a
 * maximum of zero before dividing.
 */
public class MusicPercentValue {
    private int mediaPlayerPosition;
    private int maximumMediaPlayerPosition;

    public MusicPercentValue(int mediaPlayerPosition, int maximumMediaPlayerPosition) {
        this.mediaPlayerPosition = mediaPlayerPosition;
        this.maximumMediaPlayerPosition = maximumMediaPlayerPosition;
    }

    public int getMediaPlayerPosition() {
        return this.mediaPlayerPosition;
    }

    public void setMediaPlayerPosition(int mediaPlayerPosition) {
        this.mediaPlayerPosition = mediaPlayerPosition;
    }

    public int getMaximumMediaPlayerPosition() {
        return this.maximumMediaPlayerPosition;
    }

    public void setMaximumMediaPlayerPosition(int maximumMediaPlayerPosition) {
        this.maximumMediaPlayerPosition = maximumMediaPlayerPosition;
    }
}
