package com.velsatra.bard.core.events;

/**
 * Carries whether equalization is turned on.
 */
public class EqualizerToggledEvent {
    private boolean toggled;

    public EqualizerToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
