/*
 * Manages a multi-selection bar that slides down from above when the first item is selected and
 * back up when the selection empties. onItemSelected toggles items by id in its own DataProvider,
 * updates the count label, posts SelectionStateEvent(true) and shows the bar on the first item,
 * and calls clear on the last removal. clear empties the list, hides the bar and posts
 * SelectionStateEvent(false). The add-to-playlist and add-to-queue buttons copy the selection,
 * clear it, and act on the copy 500 ms later. Every button ignores taps while either animator
 * runs. The layer rests at -height when shown and at -doubleHeight when hidden.
 */
package com.velsatra.bard.core.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.SelectAllEvent;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.util.MediaUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

public class Selection extends BardFragment {
    /*-----------------------------------------------------------------------*/
    /* ------------------------------- Fields -------------------------------*/
    /*-----------------------------------------------------------------------*/
    private Bard bard;

    private View root;

    private FrameLayout contentLayer;

    private ImageView close;
    private TextView objectsSelected;
    private ImageView selectAll;
    private ImageView addToPlaylist;
    private ImageView addToQueue;

    /**
     * SRC_IN keeps each icon's alpha shape and replaces its color with volluto.
     */
    private PorterDuffColorFilter iconsColorFilter;

    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;

    /**
     * Translation of the shown bar; doubleHeight is the hidden translation further up.
     */
    private int height;
    private int doubleHeight;

    /**
     * The current selection, with each id at most once; it is created in onCreateView, so
     * onItemSelected needs the view to exist.
     */
    private DataProvider dataProvider;

    /**
     * Set only when an animation ends, so it reports completed shows and hides, not ones in
     * progress.
     */
    private boolean shown;

    /**
     * Copy of the selection that survives clear() until the delayed runnable uses it.
     */
    private DataProvider result;

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Constructor ------------------------------*/
    /*-----------------------------------------------------------------------*/
    public Selection() {
        /** Identifies the fragment between other fragments */
        setFragmentId(this.getClass().getSimpleName());
    }

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Public Methods ---------------------------*/
    /*-----------------------------------------------------------------------*/
    public static Selection getInstance() {
        /** Generates the instance */
        return new Selection();
    }

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Lifecycle Methods --------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** Gets the Bard activity */
        bard = (Bard)getActivity();

        root = inflater.inflate(R.layout.selection, null);

        dataProvider = new DataProvider();

        contentLayer = (FrameLayout)root.findViewById(R.id.content_layer);

        close = (ImageView)root.findViewById(R.id.close);
        objectsSelected = (TextView)root.findViewById(R.id.objects_selected);
        selectAll = (ImageView)root.findViewById(R.id.select_all);
        addToPlaylist = (ImageView)root.findViewById(R.id.add_to_playlist);
        addToQueue = (ImageView)root.findViewById(R.id.add_to_queue);

        height = getResources().getDimensionPixelSize(R.dimen.default_height);
        doubleHeight = getResources().getDimensionPixelSize(R.dimen.bounce_in_fragment_double_height);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One filter shared by all four icons.
        iconsColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.volluto), PorterDuff.Mode.SRC_IN);

        close.setColorFilter(iconsColorFilter);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a slide are ignored so the bar cannot be cleared halfway through a
                // move.
                if (!isAnimating()) {
                    clear();
                }
            }
        });
        selectAll.setColorFilter(iconsColorFilter);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimating()) {
                    EventBus.getDefault().post(new SelectAllEvent());
                }
            }
        });
        addToPlaylist.setColorFilter(iconsColorFilter);
        addToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimating()) {
                    // The selection is copied because clear() below empties dataProvider at once,
                    // while the runnable reads the items 500 ms later.
                    result = new DataProvider();
                    for (AbstractDataProvider.Data data : dataProvider.getData()) {
                        result.insertItem(data);
                    }

                    // The handler uses the looper of the click thread, the UI thread, so the
                    // fragment is added on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The ids taken from the copy go to the playlist picker; the copy is
                            // then emptied and released.
                            bard.addFragment(PlaylistAddContent.getInstance(MediaUtils.getIdsByHybridContent(result)));
                            result.cleanAll();
                            result = null;
                        }
                    }, 500);

                    /** Clear selection */
                    clear();
                }
            }
        });
        addToQueue.setColorFilter(iconsColorFilter);
        addToQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimating()) {
                    result = new DataProvider();
                    for (AbstractDataProvider.Data data : dataProvider.getData()) {
                        result.insertItem(data);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Same path as add-to-playlist, but the copied items are played as a
                            // group instead.
                            MediaUtils.playSongGroup(bard, MediaUtils.getIdsByHybridContent(result));
                            result.cleanAll();
                            result = null;
                        }
                    }, 500);

                    /** Clear selection */
                    clear();
                }
            }
        });

        // Starts hidden above and gone, matching the hide animator's end state.
        contentLayer.setTranslationY(-doubleHeight);
        contentLayer.setVisibility(View.GONE);

        // Say height is 56 px and doubleHeight 112 px: showing slides from -112 to -56, and the
        // overshoot of 2 bounces briefly past -56.
        showAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", -doubleHeight, -height);
        showAnimator.setDuration(250);
        showAnimator.setInterpolator(new OvershootInterpolator(2));
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible only as the slide starts, since it stays gone while hidden.
                contentLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shown = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // The reverse slide, from -height up to -doubleHeight; the anticipate interpolator first
        // dips the other way.
        hideAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", -height, -doubleHeight);
        hideAnimator.setDuration(250);
        hideAnimator.setInterpolator(new AnticipateInterpolator(2));
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Gone again once it is fully above, and shown turns false.
                contentLayer.setVisibility(View.GONE);
                shown = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Utility Methods ----------------------------*/
    /*-----------------------------------------------------------------------*/
    private void showSelection() {
        // Show always starts from its fixed start value, -doubleHeight, so taking over from a
        // half-finished hide restarts the slide from the hidden position.
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        if (showAnimator != null && !showAnimator.isRunning()) {
            showAnimator.start();
        }
    }

    private void hideSelection() {
        // Mirrors showSelection: hide starts from -height, so a half-finished show is replaced by
        // a slide up from the shown position.
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null && !hideAnimator.isRunning()) {
            hideAnimator.start();
        }
    }

    private void updateUI() {
        // Shows the number of selected items, or "0" when there is no provider.
        objectsSelected.setText(dataProvider != null ? dataProvider.getCount() + "" : "0");
    }

    /*-----------------------------------------------------------------------*/
    /*----------------- Public Methods (Wrapping and Callback) --------------*/
    /*-----------------------------------------------------------------------*/
    public void onItemSelected(AbstractDataProvider.Data data) {
        /** Determines whether the selected data has been already added */
        int foundPosition = -1;
        // Scans every item by id and keeps the last match; since toggling keeps ids unique, there
        // is at most one.
        for (int i = 0; i < dataProvider.getCount(); i++) {
            if (dataProvider.getItem(i).getId() == data.getId()) {
                foundPosition = i;
            }
        }

        if (foundPosition != -1) {
            /** Already selected, so remove it */
            dataProvider.removeItem(foundPosition);

            updateUI();

            // Removing the last item ends the selection, also while the bar slides: hideSelection
            // takes over from a running show.
            if (dataProvider.getCount() == 0) {
                /** User has removed the last selectable object so the multi selection ends */
                clear();
            }
        } else {
            /** Not selected yet, so add it */
            dataProvider.insertItem(data);

            updateUI();

            // Only the first item posts SelectionStateEvent(true) and shows the bar, also while the
            // bar slides: showSelection takes over from a running hide.
            if (dataProvider.getCount() == 1) {
                /** User has selected the first object */
                EventBus.getDefault().post(new SelectionStateEvent(true));

                showSelection();
            }
        }
    }

    /**
     * Safe to call with an empty selection: the label reads 0, hideSelection skips a running hide,
     * and the false event is posted on each call.
     */
    public void clear() {
        if (dataProvider != null) {
            dataProvider.cleanAll();
        }

        updateUI();

        hideSelection();

        EventBus.getDefault().post(new SelectionStateEvent(false));
    }

    public boolean isAnimating() {
        // True while either slide runs; every button handler checks this before acting.
        return (hideAnimator != null && hideAnimator.isRunning()) || (showAnimator != null && showAnimator.isRunning());
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public boolean isSelectionActive() {
        // Depends only on the item count, not on animation state, so it turns true on the first
        // selection before the bar has finished sliding in.
        return dataProvider != null && dataProvider.getCount() > 0;
    }
}
