/*
 * Mutable event reporting a new position and a new size.
 */
package com.velsatra.bard.core.events;

/**
 * No check ties the position to the size, so receivers get both integers exactly as passed.
 */
public class NotificationQueueSizeEvent {
    private int newPosition;
    private int newSize;

    public NotificationQueueSizeEvent(int newPosition, int newSize) {
        this.newPosition = newPosition;
        this.newSize = newSize;
    }

    public int getNewPosition() {
        return this.newPosition;
    }

    public int getNewSize() {
        return this.newSize;
    }

    public void setNewPosition(int newPosition) {
        this.newPosition = newPosition;
    }

    public void setNewSize(int newSize) {
        this.newSize = newSize;
    }
}
