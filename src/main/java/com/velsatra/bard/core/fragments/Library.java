/*
 * Shows the music library as a pager with a tab strip, with one page per collection type selected
 * in Variables. onCreateView inflates the layout and registers on the EventBus. onViewCreated
 * configures the strip and pager, creates an empty LibraryAdapter, then calls updateCollections to
 * fill it. updateCollections compares the types already in the adapter with the currently selected
 * ones and rebuilds pages and tabs only when they differ. A SelectionStateEvent locks paging while
 * a selection is active, and the bus registration is removed in onDestroyView.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ContentType;
import com.velsatra.bard.core.fragments.library.LibraryAdapter;
import com.velsatra.bard.core.fragments.library.LibraryComponent;
import com.velsatra.bard.core.fragments.library.LibraryManager;
import com.velsatra.bard.ui.LibraryTabStrip;
import com.velsatra.bard.ui.SuperViewPager;
import com.velsatra.bard.util.Conversions;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class Library extends BardToggleFragment implements ViewPager.OnPageChangeListener {


    private SuperViewPager viewPager;
    private LibraryTabStrip tabs;
    private Bard bard;

    private LibraryAdapter adapter;
    /**
     * Mirrors the last state passed to onPageScrollStateChanged; it starts as idle.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private View root;


    {
        setFragmentId(getClass().getSimpleName());
    }


    public static Library getInstance() {
        return new Library();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The hosting activity must be a Bard, otherwise this cast throws.
        bard = (Bard) getActivity();

        // Inflated without a parent; the returned view is attached by the fragment machinery.
        root = inflater.inflate(R.layout.library, null);
        viewPager = (SuperViewPager) root.findViewById(R.id.viewpager);
        tabs = (LibraryTabStrip) root.findViewById(R.id.tabs);

        // Register for Event Bus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard keeps a repeated onCreateView, without an onDestroyView in
            // between, from registering the same subscriber twice.
            EventBus.getDefault().register(this);
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));

        // Setup the ViewPager
        tabs.setUseIcons(false);
        viewPager.setScrollingEnabled(true);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.default_margin));
        // A limit of 8 keeps every page alive. There are at most 8 collection types below, so two
        // pages are never more than 7 positions apart.
        viewPager.setOffscreenPageLimit(8);
        // The adapter starts with an empty list, so updateCollections sees an empty old list on
        // its first run.
        adapter = new LibraryAdapter(getChildFragmentManager(), new ArrayList<LibraryComponent>());
        updateCollections();
    }


    @Override
    public void onDestroyView() {

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroyView();
    }


    /**
     * ViewPager listeners
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Copies each known state into scrollState; any other value leaves it unchanged.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                scrollState = ViewPager.SCROLL_STATE_DRAGGING;
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                scrollState = ViewPager.SCROLL_STATE_IDLE;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                scrollState = ViewPager.SCROLL_STATE_SETTLING;
                break;
        }
    }


    public void setCurrentPage(int page, boolean smooth) {
        // Ignores calls made before the view or adapter exist, and any page outside 0..count-1.
        // For example, with 3 tabs only 0, 1 and 2 are accepted.
        if (viewPager != null && adapter != null && page >= 0 && page <= adapter.getCount() - 1) {
            viewPager.setCurrentItem(page, smooth);
        }
    }


    /**
     * Reloads the library components only when the selected collections have changed.
     */
    public void updateCollections() {
        // Get all content types from the adapter, if any
        ArrayList<ContentType> oldList = new ArrayList<>();
        // newList is built in the fixed order below. For example, with albums and songs selected
        // it is [ALBUMS, SONGS].
        ArrayList<ContentType> newList = new ArrayList<>();

        // oldList holds the content type of each component now in the adapter, in adapter order.
        if (adapter.getData() != null) {
            for (int i = 0; i < adapter.getData().size(); i++) {
                oldList.add(adapter.getData().get(i).getContentType());
            }
        }

        // Get from variables
        if (Variables.isCollectionSelected(ContentType.ARTISTS)) {
            newList.add(ContentType.ARTISTS);
        }
        if (Variables.isCollectionSelected(ContentType.ALBUMS)) {
            newList.add(ContentType.ALBUMS);
        }
        if (Variables.isCollectionSelected(ContentType.SONGS)) {
            newList.add(ContentType.SONGS);
        }
        if (Variables.isCollectionSelected(ContentType.GENRES)) {
            newList.add(ContentType.GENRES);
        }
        if (Variables.isCollectionSelected(ContentType.COMPOSERS)) {
            newList.add(ContentType.COMPOSERS);
        }
        if (Variables.isCollectionSelected(ContentType.FOLDERS)) {
            newList.add(ContentType.FOLDERS);
        }
        if (Variables.isCollectionSelected(ContentType.YEARS)) {
            newList.add(ContentType.YEARS);
        }
        if (Variables.isCollectionSelected(ContentType.PLAYLISTS)) {
            newList.add(ContentType.PLAYLISTS);
        }

        // Compare the content type list
        if (!Conversions.checkArrayListEquality(oldList, newList)) {
            // The new components come from LibraryManager, not from newList; newList only decides
            // whether a rebuild happens.
            ArrayList<LibraryComponent> data = LibraryManager.getLibraryComponents(getContext());
            adapter.setData(data);
            // Tabs are stretched to fill the width only when their labels fit. Width is measured
            // with the R.id.test TextView against the new data.
            tabs.setShouldExpand(!LibraryManager.exceedScreenWidth(getContext(), (TextView) root.findViewById(R.id.test), adapter.getData()));
            // The adapter is set again and the strip re-bound, so the pager and tabs pick up the
            // replaced page list.
            viewPager.setAdapter(adapter);
            tabs.setViewPager(viewPager);
            adapter.notifyDataSetChanged();
            tabs.notifyDataSetChanged();
        }
    }


    /**
     * Event Bus Triggers
     */
    public void onEvent(SelectionStateEvent selectionStateEvent) {
        // Swiping is disabled while a selection is active and enabled again when the selection
        // ends.
        if (viewPager != null)
            viewPager.setScrollingEnabled(!selectionStateEvent.isSelectionActive());
    }
}
