package com.velsatra.bard.core.fragments.queue;

/**
 * A song coming up in the queue, with the album id used for its cover.
 */
public class QueuePreview {
    private int id;
    private int albumId;

    public QueuePreview(int id, int albumId) {
        this.id = id;
        this.albumId = albumId;
    }

    public int getId() {
        return this.id;
    }

    public int getAlbumId() {
        return this.albumId;
    }
}
