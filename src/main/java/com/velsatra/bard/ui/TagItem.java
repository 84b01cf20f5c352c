package com.velsatra.bard.ui;

import com.velsatra.bard.core.fragments.contents.ObjectBundle;

/**
 * A tag for one record (artist, album, genre, ...): its id, content type and name.
 */
public class TagItem {
    private int id;
    private ObjectBundle.ContentType contentType;
    private String name;

    public TagItem(int id, ObjectBundle.ContentType contentType, String name) {
        this.id = id;
        this.contentType = contentType;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public ObjectBundle.ContentType getContentType() {
        return this.contentType;
    }
}
