/*
 * Mutable event carrying a preset number as a short, so only values from -32768 to 32767 fit.
 */
package com.velsatra.bard.core.events;

public class ApplicationPresetCommunication {
    private short preset;

    public ApplicationPresetCommunication(short preset) {
        this.preset = preset;
    }

    public short getPreset() {
        return this.preset;
    }

    public void setPreset(short preset) {
        this.preset = preset;
    }
}
