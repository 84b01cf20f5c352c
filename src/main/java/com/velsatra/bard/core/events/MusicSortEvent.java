package com.velsatra.bard.core.events;

/**
 * Moves a queue item from one position to another. A request asks the service to move it, a
 * response reports a change of order. All fields are mutable, so one instance can be reused.
 */
public class MusicSortEvent {
    private int from;
    private int to;
    private boolean response;

    public MusicSortEvent(int from, int to, boolean response) {
        this.from = from;
        this.to = to;
        this.response = response;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getFrom() {
        return this.from;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public int getTo() {
        return this.to;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public boolean isResponse() {
        return this.response;
    }
}
