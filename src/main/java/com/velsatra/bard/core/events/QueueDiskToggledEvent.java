/*
 * Immutable event carrying whether the queue disk option is toggled on.
 */
package com.velsatra.bard.core.events;

public class QueueDiskToggledEvent {
    private boolean toggled;

    public QueueDiskToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
