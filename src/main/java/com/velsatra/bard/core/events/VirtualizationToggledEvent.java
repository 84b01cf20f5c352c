/*
 * Immutable one-flag message: the toggle state is fixed at construction and only read through
 * isToggled.
 */
package com.velsatra.bard.core.events;

/**
 * Carries whether virtualization is turned on.
 */
public class VirtualizationToggledEvent {
    private boolean toggled;

    public VirtualizationToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
