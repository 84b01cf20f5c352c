/*
 * Holds one menu page: its fragment, its position, a title string and an image resource id, all
 * set once in the constructor and read back through getters. Unlike LibraryComponent, it reads
 * nothing from the fragment.
 */
package com.velsatra.bard.core.fragments.menu;

import android.support.v4.app.Fragment;

public class MenuComponent {

    private Fragment fragment;
    private int position;
    private String title;
    private int image;

    public MenuComponent(Fragment fragment, int position, String title, int image) {
        this.fragment = fragment;
        this.position = position;
        this.title = title;
        this.image = image;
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
}
