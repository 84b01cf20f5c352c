/*
 * Marker event with no data, asking receivers to select everything.
 */
package com.velsatra.bard.core.events;

public class SelectAllEvent {
    public SelectAllEvent() { }
}
