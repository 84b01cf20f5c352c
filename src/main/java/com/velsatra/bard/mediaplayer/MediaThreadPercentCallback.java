/*
 * Callback through which a playback timer reports current position and total duration.
 */
package com.velsatra.bard.mediaplayer;

public interface MediaThreadPercentCallback {
    void onPercentValue(int value, int duration);
}
