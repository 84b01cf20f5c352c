/*
 * Shows the loading panel while the music database is created or updated, and reports progress
 * from EventBus events. When the panel has slid in, it posts DatabaseUpdateEventStarted. After
 * that, each DatabaseLoaderPercent event updates the percent counter. The first event reporting
 * 100 slides the panel out, hides it and posts DatabaseUpdateEventDone. The fragment subscribes in
 * onCreateView and unsubscribes in onDestroyView, so events are handled only while its view
 * exists. databaseCreated must be set before onViewCreated runs, because it picks the heading
 * text.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.DatabaseLoaderPercent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.DatabaseUpdateEventStarted;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

public class UpdateLibrary extends BardFragment {

    private UpdateLibrary
            instance;
    private View
            root;
    private boolean
            hasFinished,
            databaseCreated;

    private RelativeLayout
            loadingLayout;

    private BernoulliView
            bernoulliView;
    private TextView
            counter;
    private AutoResizeTextView
            creatingUpdating;

    /**
     * Creates the fragment with its flag set: true shows the "updating" heading and false shows
     * the "creating" heading.
     */
    public static UpdateLibrary getInstance(boolean databaseCreated) {
        UpdateLibrary instance = new UpdateLibrary();
        instance.setDatabaseCreated(databaseCreated);
        return instance;
    }

    public void setDatabaseCreated(boolean databaseCreated) {
        this.databaseCreated = databaseCreated;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        root = inflater.inflate(R.layout.update_library, null);

        loadingLayout = (RelativeLayout) root.findViewById(R.id.loading_layout);
        bernoulliView = (BernoulliView) root.findViewById(R.id.bernoulli_view);
        counter = (TextView) root.findViewById(R.id.counter);
        creatingUpdating = (AutoResizeTextView) root.findViewById(R.id.creating_updating);

        // Registers only when not already registered, so a recreated view does not subscribe this
        // fragment a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Reset for each new view, so the slide-out can run once per view.
        hasFinished = false;
        return root;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (databaseCreated) {
            creatingUpdating.setText(getResources().getString(R.string.updating_library));
        } else {
            creatingUpdating.setText(getResources().getString(R.string.creating_library));
        }
        // Starts the panel above its resting place, offset upward by the
        // bounce_in_fragment_double_height dimension; both animations measure from here.
        loadingLayout.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.bounce_in_fragment_double_height));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.silver));

        ObjectAnimator slideIn;
        slideIn = ObjectAnimator.ofFloat(
                loadingLayout,
                "translationY",
                loadingLayout.getTranslationY(),
                -getResources().getDimensionPixelSize(R.dimen.default_height));
        // Waits 700 ms, then moves over 350 ms to minus default_height. Overshoot tension 2.0
        // makes the panel pass that point and settle back.
        slideIn.setStartDelay(700L);
        slideIn.setDuration(350L);
        slideIn.setInterpolator(new OvershootInterpolator(2.0F));
        slideIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The start event is posted only when the slide-in ends, so whatever reacts to it
                // is triggered after the panel is in place.
                EventBus.getDefault().post(new DatabaseUpdateEventStarted());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        bernoulliView.postStart();
        slideIn.start();
    }

    /**
     * Unsubscribes before the view is torn down, so later progress events do not reach views that
     * no longer exist.
     */
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    /**
     * Runs on the posting thread, so progress must be posted from the UI thread because this
     * changes views. A percent of 42 shows as "42 %".
     */
    public void onEvent(DatabaseLoaderPercent databaseLoaderPercent) {
        counter.setText(databaseLoaderPercent.getPercent() + " %");

        // Only a value of exactly 100 ends the run. hasFinished makes repeated 100 events start
        // the slide-out just once.
        if (databaseLoaderPercent.getPercent() == 100 && !hasFinished) {
            hasFinished = true;

            ObjectAnimator slideOut;
            slideOut = ObjectAnimator.ofFloat(
                    loadingLayout,
                    "translationY",
                    loadingLayout.getTranslationY(),
                    -getResources().getDimensionPixelSize(R.dimen.bounce_in_fragment_double_height));
            // Returns the panel to the same upward offset it started from. Anticipate tension 2.0
            // pulls it briefly the other way before it leaves.
            slideOut.setStartDelay(350L);
            slideOut.setDuration(350L);
            slideOut.setInterpolator(new AnticipateInterpolator(2.0F));
            slideOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The panel is hidden before the done event is posted, so listeners act after
                    // it is already off screen.
                    loadingLayout.setVisibility(View.GONE);
                    EventBus.getDefault().post(new DatabaseUpdateEventDone());
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            slideOut.start();
        }
    }
}
