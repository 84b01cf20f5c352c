/*
 * Mutable event carrying an ObjectBundle.PlaylistType to receivers that refresh explore content.
 */
package com.velsatra.bard.core.events;

import com.velsatra.bard.core.fragments.contents.ObjectBundle;

public class ExploreUpdate {
    private ObjectBundle.PlaylistType type;

    public ExploreUpdate(ObjectBundle.PlaylistType type) {
        this.type = type;
    }

    public ObjectBundle.PlaylistType getType() {
        return this.type;
    }

    public void setType(ObjectBundle.PlaylistType type) {
        this.type = type;
    }
}
