/*
 * Holds one library tab: its page fragment, its index in the tab list, a title and an image
 * resource id. The content type is read from the fragment's ObjectBundle at construction, so the
 * fragment passed in must be a DataFragment.
 */
package com.velsatra.bard.core.fragments.library;

import android.support.v4.app.Fragment;

import com.velsatra.bard.core.fragments.DataFragment;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;

public class LibraryComponent {

    private Fragment fragment;
    private int position;
    private String title;
    private int image;
    private ObjectBundle.ContentType contentType;

    public LibraryComponent(Fragment fragment, int position, String title, int image) {
        this.fragment = fragment;
        this.position = position;
        this.title = title;
        this.image = image;
        // The cast throws ClassCastException for any fragment that is not a DataFragment; the type
        // is read once here and not refreshed afterwards.
        this.contentType = ((DataFragment)fragment).getObjectBundle().getContentType();
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }

    public ObjectBundle.ContentType getContentType() {
        return contentType;
    }
}
