/*
 * Mutable event carrying an integer id and a flag saying whether it applies to the service only;
 * setters let a receiver reuse or change the object.
 */
package com.velsatra.bard.core.events;

public class ApplicationAddEvent {
    private int id;
    private boolean forServiceOnly;

    public ApplicationAddEvent(int id, boolean forServiceOnly) {
        this.id = id;
        this.forServiceOnly = forServiceOnly;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setForServiceOnly(boolean forServiceOnly) {
        this.forServiceOnly = forServiceOnly;
    }

    public boolean isForServiceOnly() {
        return this.forServiceOnly;
    }
}
