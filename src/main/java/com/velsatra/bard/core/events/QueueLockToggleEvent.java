/*
 * Immutable event carrying whether the queue lock is toggled on.
 */
package com.velsatra.bard.core.events;

public class QueueLockToggleEvent {
    private boolean toggled;

    public QueueLockToggleEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
