/*
 * Event carrying a REQUEST or RESPONSE kind and a list of QueuePreview objects.
 */
package com.velsatra.bard.core.events;

import com.velsatra.bard.core.fragments.queue.QueuePreview;

import java.util.ArrayList;

/**
 * The list is stored by reference, not copied, so changes the sender makes after posting are
 * visible to receivers. A null list passes through unchanged.
 */
public class QueuePreviewsEvent {
    private Event event;
    private ArrayList<QueuePreview> previews;

    public enum Event {
        REQUEST,
        RESPONSE
    }

    public QueuePreviewsEvent(Event event, ArrayList<QueuePreview> previews) {
        this.event = event;
        this.previews = previews;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }

    public void setPreviews(ArrayList<QueuePreview> previews) {
        this.previews = previews;
    }

    public ArrayList<QueuePreview> getPreviews() {
        return this.previews;
    }
}
