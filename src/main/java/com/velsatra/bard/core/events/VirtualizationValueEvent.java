package com.velsatra.bard.core.events;

/**
 * Carries a virtualization strength from 0 to 1000. The value is not checked.
 */
public class VirtualizationValueEvent {
    private int value;

    public VirtualizationValueEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
