package com.velsatra.bard.core.events;

/**
 * Carries a bass boost strength from 0 to 1000. The value is not checked.
 */
public class BassBoostValueEvent {
    private int value;

    public BassBoostValueEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
