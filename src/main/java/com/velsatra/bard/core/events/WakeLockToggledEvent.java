/*
 * Immutable event carrying whether the wake lock setting is toggled on.
 */
package com.velsatra.bard.core.events;

public class WakeLockToggledEvent {
    private boolean toggled;

    public WakeLockToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
