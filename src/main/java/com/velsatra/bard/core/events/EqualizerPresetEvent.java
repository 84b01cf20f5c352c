/*
 * Mutable event pairing an integer id with a flag saying whether it targets the media equalizer.
 */
package com.velsatra.bard.core.events;

/**
 * Both fields can be changed after construction through their setters.
 */
public class EqualizerPresetEvent {
    private int id;
    private boolean forMediaEqualizer;

    public EqualizerPresetEvent(int id, boolean forMediaEqualizer) {
        this.id = id;
        this.forMediaEqualizer = forMediaEqualizer;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isForMediaEqualizer() {
        return this.forMediaEqualizer;
    }

    public void setForMediaEqualizer(boolean forMediaEqualizer) {
        this.forMediaEqualizer = forMediaEqualizer;
    }
}
