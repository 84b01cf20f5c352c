/*
 * Hosts the app's four main pages (explore, library, queue and equalizer) in a pager that cannot
 * be swiped and is driven by a tab strip, with one MenuCounter per page. onCreateView creates the
 * page fragments and registers on the EventBus. onViewCreated builds the slide animators, the
 * counters, the page list and the adapter, then applies any pending tab. Selecting a different
 * page expires that page's counter and resets explore's scroll or library's page. A
 * SelectionStateEvent slides the content layer away while a selection is active and back
 * afterwards; showMenu and hideMenu each cancel the other's running animation first.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.menu.MenuAdapter;
import com.velsatra.bard.core.fragments.menu.MenuComponent;
import com.velsatra.bard.core.fragments.menu.MenuCounter;
import com.velsatra.bard.ui.MenuTabStrip;
import com.velsatra.bard.ui.SuperViewPager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class Menu extends BardToggleFragment implements ViewPager.OnPageChangeListener {

    /**
     * Page positions. They match the order in which pages are added in onViewCreated and are used
     * as pager indices.
     */
    public static final int EXPLORE = 0;
    public static final int LIBRARY = 1;
    public static final int QUEUE = 2;
    public static final int EQUALIZER = 3;

    private Explore explore;
    private Library library;
    private Equalizer equalizer;
    private Queue queue;

    private SuperViewPager viewPager;
    private MenuTabStrip tabs;
    private MenuAdapter adapter;
    private FrameLayout contentLayer;
    private Bard bard;
    private View root;
    /**
     * Last position handled by onPageSelected; it starts at EXPLORE.
     */
    private int currentPage = 0;

    private ArrayList<MenuComponent> pages;

    private MenuCounter exploreCounter;
    private MenuCounter libraryCounter;
    private MenuCounter queueCounter;
    private MenuCounter equalizerCounter;

    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;
    /**
     * Pixel offsets from resources: the content layer rests at translationY height when shown and
     * at doubleHeight when hidden.
     */
    private int height;
    private int doubleHeight;

    /**
     * -1 means no pending tab. Any other value is selected in onViewCreated, and the
     * onPageSelected call that follows is consumed without counter handling.
     */
    private int pendingTabToSelect = -1;


    {
        setFragmentId(getClass().getSimpleName());
    }


    public static Menu getInstance(View view) {
        final Menu menu = new Menu();
        menu.setPlaceholder(view);
        return menu;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        height = getResources().getDimensionPixelSize(R.dimen.menu_height);

        doubleHeight = getResources().getDimensionPixelSize(R.dimen.menu_height_doubled);

        // New page fragments are created on every onCreateView, so the getters return those of the
        // latest view.
        explore = Explore.getInstance();
        library = Library.getInstance();
        queue = Queue.getInstance();
        equalizer = Equalizer.getInstance();

        bard = (Bard) getActivity();
        root = inflater.inflate(R.layout.menu, null);
        viewPager = (SuperViewPager) root.findViewById(R.id.viewpager);
        tabs = (MenuTabStrip) root.findViewById(R.id.tabs);

        contentLayer = (FrameLayout) root.findViewById(R.id.content_layer);

        // Register for Event Bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layer starts at its shown offset before either animator has run.
        contentLayer.setTranslationY(height);
        // Slides from doubleHeight to height in 250 ms, overshooting with tension 2.0. The start
        // value is fixed, so the slide always begins from the hidden offset, whatever the current
        // position.
        showAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", doubleHeight, height).setDuration(250);
        showAnimator.setInterpolator(new OvershootInterpolator(2.0f));
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start so the slide-in can be seen.
                contentLayer.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                // Bottom padding equal to the menu height is restored only after the slide-in
                // finishes.
                viewPager.setPadding(0, 0, 0, height);
            }


            @Override
            public void onAnimationCancel(Animator animation) {}


            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // Mirror of the show animation, from height to doubleHeight with an anticipate curve.
        hideAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", height, doubleHeight).setDuration(250);
        hideAnimator.setInterpolator(new AnticipateInterpolator(2.0f));
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Padding is dropped as soon as hiding starts, so pager content can use the space.
                viewPager.setPadding(0, 0, 0, 0);
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only when the slide-out ends.
                contentLayer.setVisibility(View.GONE);
            }


            @Override
            public void onAnimationCancel(Animator animation) {}


            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // All four counters share one container view and are told apart by their page index.
        exploreCounter = new MenuCounter(bard, root.findViewById(R.id.counters_container), EXPLORE);
        libraryCounter = new MenuCounter(bard, root.findViewById(R.id.counters_container), LIBRARY);
        queueCounter = new MenuCounter(bard, root.findViewById(R.id.counters_container), QUEUE);
        equalizerCounter = new MenuCounter(bard, root.findViewById(R.id.counters_container), EQUALIZER);
        pages = new ArrayList<MenuComponent>();
        pages.add(new MenuComponent(explore, EXPLORE, "", R.drawable.explore));
        pages.add(new MenuComponent(library, LIBRARY, "", R.drawable.my_music));
        pages.add(new MenuComponent(queue, QUEUE, "", R.drawable.play));
        pages.add(new MenuComponent(equalizer, EQUALIZER, "", R.drawable.equalizer));

        tabs.setUseIcons(false);
        tabs.setShouldExpand(true);
        adapter = new MenuAdapter(getChildFragmentManager(), pages);

        // Swiping is off, so pages change only through the tab strip or selectTab.
        viewPager.setScrollingEnabled(false);
        // The limit equals the page count (4), so every page fragment stays alive.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(0);

        tabs.setViewPager(viewPager);
        // Page-change callbacks reach this fragment through the tab strip's listener.
        tabs.setOnPageChangeListener(this);

        // Select a pending tab if required
        if (pendingTabToSelect != -1) {
            selectTab(pendingTabToSelect);
        }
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


    @Override
    public void onPageSelected(int position) {
        // Consume a pending tab selection
        if (pendingTabToSelect != -1) {
            pendingTabToSelect = -1;
            return;
        }
        // Re-selecting the current page does nothing. Because currentPage starts at 0, selecting
        // EXPLORE before any other page is also a no-op.
        if (currentPage != position) {
            currentPage = position;

            // Clear a counter when it's being selected
            if (currentPage == EXPLORE) {
                getExploreCounter().expireAll();
                explore.scrollToTop();
            } else if (currentPage == LIBRARY) {
                getLibraryCounter().expireAll();
                library.setCurrentPage(0, false);
            } else if (currentPage == QUEUE) {
                getQueueCounter().expireAll();
            } else if (currentPage == EQUALIZER) {
                getEqualizerCounter().expireAll();
            }
            // Called once for every real page change, after the counter handling.
            bard.getAvocarrotFactory().iterate();
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {}


    /**
     * Get/Set Methods
     */
    public void selectTab(int index) {
        // Jumps without animation; viewPager must already exist, so this is only valid after
        // onCreateView.
        viewPager.setCurrentItem(index, false);
    }


    public int getCurrentTab() {
        // Before the view exists this reports 0, which is EXPLORE.
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }


    public Explore getExplore() {
        return explore;
    }


    public Library getLibrary() {
        return library;
    }


    public Queue getQueue() {
        return queue;
    }


    public Equalizer getEqualizer() {
        return equalizer;
    }


    public MenuCounter getExploreCounter() {
        return exploreCounter;
    }


    public MenuCounter getLibraryCounter() {
        return libraryCounter;
    }


    public MenuCounter getQueueCounter() {
        return queueCounter;
    }


    public MenuCounter getEqualizerCounter() {
        return equalizerCounter;
    }


    /**
     * Event Bus Triggers
     */
    public void onEvent(SelectionStateEvent selectionStateEvent) {
        // An active selection hides the menu layer, and an ended selection shows it again.
        if (selectionStateEvent.isSelectionActive()) {
            hideMenu();
        }
        else {
            showMenu();
        }
    }


    /**
     * Show/Hide the menu
     */
    public void showMenu() {
        // A running hide is cancelled first. The cancelled animator's end callback sets GONE
        // before the show's start callback sets VISIBLE, so the layer ends up visible.
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        // A show already in progress is not restarted.
        if (showAnimator != null && !showAnimator.isRunning()) {
            showAnimator.start();
        }
    }


    public void hideMenu() {
        // Same ordering as showMenu: cancelling the show first lets the hide's end callback leave
        // the layer GONE.
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null && !hideAnimator.isRunning()) {
            hideAnimator.start();
        }
    }
}
