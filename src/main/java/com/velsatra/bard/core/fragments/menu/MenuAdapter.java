package com.velsatra.bard.core.fragments.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velsatra.bard.ui.MenuTabStrip;

import java.util.ArrayList;

/**
 * Pager adapter over the fixed menu tabs. Each page is the fragment of its MenuComponent; the
 * title and icon come from the same component.
 */
public class MenuAdapter extends FragmentPagerAdapter implements MenuTabStrip.IconTabProvider {

    private ArrayList<MenuComponent> pages;

    public MenuAdapter(FragmentManager fragmentManager, ArrayList<MenuComponent> pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return this.pages.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.pages.get(position).getTitle();
    }

    @Override
    public int getPageIconResId(int position) {
        return this.pages.get(position).getImage();
    }
}
