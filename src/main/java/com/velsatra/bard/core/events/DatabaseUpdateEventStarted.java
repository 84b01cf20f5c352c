/*
 * Marker event with no data; in Launcher it triggers opening the database.
 */
package com.velsatra.bard.core.events;

public class DatabaseUpdateEventStarted {
    public DatabaseUpdateEventStarted() { }
}
