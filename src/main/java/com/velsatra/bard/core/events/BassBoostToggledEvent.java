package com.velsatra.bard.core.events;

/**
 * Carries whether bass boost is turned on.
 */
public class BassBoostToggledEvent {
    private boolean toggled;

    public BassBoostToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
