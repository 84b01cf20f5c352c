/*
 * Immutable event carrying whether alphabetical sections are toggled on.
 */
package com.velsatra.bard.core.events;

public class AlphabeticalSectionsToggledEvent {
    private boolean toggled;

    public AlphabeticalSectionsToggledEvent(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return this.toggled;
    }
}
