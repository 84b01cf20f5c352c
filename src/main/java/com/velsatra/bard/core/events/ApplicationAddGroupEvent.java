package com.velsatra.bard.core.events;

import java.util.ArrayList;

/**
 * Carries a group of song ids and a flag that limits it to the service. The list is kept as
 * given, with no copy.
 */
public class ApplicationAddGroupEvent {
    private ArrayList<Integer> ids;
    private boolean forServiceOnly;

    public ApplicationAddGroupEvent(ArrayList<Integer> ids, boolean forServiceOnly) {
        this.ids = ids;
        this.forServiceOnly = forServiceOnly;
    }

    public ArrayList<Integer> getIds() {
        return this.ids;
    }

    public boolean isForServiceOnly() {
        return this.forServiceOnly;
    }
}
