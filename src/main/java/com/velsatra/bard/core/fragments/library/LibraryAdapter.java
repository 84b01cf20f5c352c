package com.velsatra.bard.core.fragments.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over the selected library collections. Library replaces the components with
 * setData and then sets the adapter on the pager again: the pager removes the old pages and asks
 * for the new fragments, which this state adapter creates afresh instead of reusing by position.
 */
public class LibraryAdapter extends FragmentStatePagerAdapter {

    private ArrayList<LibraryComponent> data;

    public LibraryAdapter(FragmentManager fragmentManager, ArrayList<LibraryComponent> data) {
        super(fragmentManager);
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        return this.data.get(position).getFragment();
    }

    /**
     * The state the superclass kept for this position belongs to the page that held it before the
     * collections changed, so it is dropped before the new fragment is added.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if(!fragment.isAdded()) {
            fragment.setInitialSavedState(null);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.data.get(position).getTitle();
    }

    public ArrayList<LibraryComponent> getData() {
        return this.data;
    }

    public void setData(ArrayList<LibraryComponent> data) {
        this.data = data;
    }
}
