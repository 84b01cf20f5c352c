/*
 * Onboarding tour of five slides (slideCount). Each button tap, accepted only when neither color
 * switcher nor the SlideManager is animating, fades both background switchers to the next color
 * pair and asks SlideManager for the next slide. slideIndex rises only through
 * colorSwitcherCallbacks, after the light switcher finishes its color change. The fifth tap turns
 * the button label into finish. After that, a tap either restarts the Bard activity in a fresh
 * task (first run, database created) or goes back.
 */
package com.velsatra.bard.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.tour.SlideManager;
import com.velsatra.bard.ui.ColorSwitcherView;
import com.velsatra.bard.util.Variables;

public class Tour extends BardFragment {
    private View root;

    private TextView button;
    private ColorSwitcherView colorSwitcherView;
    private ColorSwitcherView colorSwitcherViewDark;

    /**
     * Counts completed color transitions and is incremented only by colorSwitcherCallbacks. It is
     * read by getSlideIndex and passed to slideNext.
     */
    private int slideIndex;
    private int slideCount;
    private SlideManager slideManager;

    private Tour instance;

    private boolean firstTime;

    /**
     * Ensures the Bard activity is started at most once, even if the finish button is tapped again
     * before this activity closes.
     */
    private boolean calledActivity;

    public Tour() {
        slideCount = 5;
        slideIndex = 0;

        calledActivity = false;

        setFragmentId(getClass().getSimpleName());
    }

    public static Tour getInstance(boolean firstTime) {
        Tour tour = new Tour();

        tour.setFirstTime(firstTime);

        return tour;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        root = inflater.inflate(R.layout.tour, null);

        button = (TextView) root.findViewById(R.id.button);
        colorSwitcherView = (ColorSwitcherView) root.findViewById(R.id.color_switcher_view);
        colorSwitcherViewDark = (ColorSwitcherView) root.findViewById(R.id.color_switcher_view_dark);

        // SlideManager gets this fragment, the slide count and the container the slides are drawn
        // into.
        slideManager = new SlideManager(instance, slideCount, (FrameLayout) root.findViewById(R.id.slide_container));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        colorSwitcherView.setColor(getResources().getColor(R.color.sun_flower));
        // Only the light switcher gets callbacks, so slideIndex rises once per transition even
        // though both switchers fade.
        colorSwitcherView.setCallbacks(colorSwitcherCallbacks);
        colorSwitcherViewDark.setColor(getResources().getColor(R.color.orange));

        slideManager.init();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made during any animation are ignored. Because slideIndex changes only when
                // the fade ends, this keeps a quick double tap from sending the same index twice.
                if (!colorSwitcherView.isAnimating() && !colorSwitcherViewDark.isAnimating() && !slideManager.isAnimating()) {
                    // Trace: taps with slideIndex 0 to 4 pick the matching color pair. After the
                    // fifth fade ends, slideIndex is 5, equal to slideCount, so the next tap takes
                    // the else branch.
                    if (slideIndex < slideCount) {
                        switch (slideIndex) {
                            case 0:
                                colorSwitcherView.fadeColor(getResources().getColor(R.color.alizarin));
                                colorSwitcherViewDark.fadeColor(getResources().getColor(R.color.pomegranate));
                                slideManager.slideNext(slideIndex);
                                break;

                            case 1:
                                colorSwitcherView.fadeColor(getResources().getColor(R.color.amethyst));
                                colorSwitcherViewDark.fadeColor(getResources().getColor(R.color.wisteria));
                                slideManager.slideNext(slideIndex);
                                break;

                            case 2:
                                colorSwitcherView.fadeColor(getResources().getColor(R.color.peter_river));
                                colorSwitcherViewDark.fadeColor(getResources().getColor(R.color.belize_hole));
                                slideManager.slideNext(slideIndex);
                                break;

                            case 3:
                                colorSwitcherView.fadeColor(getResources().getColor(R.color.turquoise));
                                colorSwitcherViewDark.fadeColor(getResources().getColor(R.color.green_sea));
                                slideManager.slideNext(slideIndex);
                                break;

                            case 4:
                                colorSwitcherView.fadeColor(getResources().getColor(R.color.wet_asphalt));
                                colorSwitcherViewDark.fadeColor(getResources().getColor(R.color.midnight_blue));
                                slideManager.slideNext(slideIndex);
                                // The label changes as soon as the last slide starts, before its
                                // fade ends.
                                button.setText(getResources().getString(R.string.finish));
                                break;
                        }
                    } else {
                        // On a first run with the database not yet created, the tap does nothing;
                        // the user has to tap again later.
                        if (firstTime && Variables.isDatabaseCreated()) {
                            if (!calledActivity) {
                                calledActivity = true;

                                Intent i = new Intent(getActivity().getBaseContext(), Bard.class);
                                // CLEAR_TASK together with NEW_TASK removes the current task's
                                // activities so that Bard starts as the root of a new task;
                                // finish() also closes this activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                getActivity().finish();
                            }
                        } else if (!firstTime)
                            getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    /**
     * Called when the light switcher's color change completes; this is the only place slideIndex
     * is incremented.
     */
    private ColorSwitcherView.Callbacks colorSwitcherCallbacks = new ColorSwitcherView.Callbacks() {
        @Override
        public void onColorChanged() {
            slideIndex++;
        }
    };

    public int getSlideIndex() {
        return slideIndex;
    }
}
