/*
 * Marker event with no data; Launcher subscribes to it with an empty handler.
 */
package com.velsatra.bard.core.events;

public class DatabaseUpdateEventDone {
    public DatabaseUpdateEventDone() { }
}
