/*
 * Lays out the tour pages side by side, one screen width apart, and slides them all together one
 * page to the left. init inflates each page, builds the Slide for indexes 0 to 5 and a
 * translationX animator for every page, then starts page 0's demo. slideNext rebuilds every
 * animator and runs them in parallel. When a page's animator ends, that page's demo starts if the
 * tour reports it as the current page and stops otherwise.
 */
package com.velsatra.bard.core.fragments.tour;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.core.fragments.Tour;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class SlideManager {
    private Tour tour;

    private Slide[] slides;
    private FrameLayout slideContainer;

    private View[] slideViews;
    private ObjectAnimator[] animators;
    private String property;
    private int duration;
    private Interpolator interpolator;

    public SlideManager(Tour tour, int numberOfSlides, FrameLayout slideContainer) {
        this.tour = tour;
        this.slideContainer = slideContainer;

        // The arrays hold numberOfSlides + 1 entries, so page indexes run from 0 to numberOfSlides
        // inclusive.
        slideViews = new View[numberOfSlides + 1];
        animators = new ObjectAnimator[numberOfSlides + 1];
        slides = new Slide[numberOfSlides + 1];

        property = "translationX";
        duration = 350;
        // A tension of 2 makes each page overshoot its target slightly before settling.
        interpolator = new OvershootInterpolator(2);
    }

    public void init() {
        FrameLayout.LayoutParams params;
        // init must run before slideNext, which reads slideViews and slides; an index the switch
        // does not list gets a view and an animator but no Slide.
        for (int i = 0; i < slideViews.length; i++) {
            slideViews[i] = LayoutInflater.from(slideContainer.getContext()).inflate(R.layout.tour_slide, slideContainer, false);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            slideViews[i].setLayoutParams(params);
            slideContainer.addView(slideViews[i]);
            // Page i starts i screen widths to the right, for instance page 3 at 3 × 1080 = 3240
            // px on a 1080 px screen.
            slideViews[i].setTranslationX(Config.PX_WIDTH * i);

            switch (i) {
                case 0:
                    slides[0] = new HelloSlide(0, (FrameLayout) slideViews[0].findViewById(R.id.telephone_view), (FrameLayout) slideViews[0].findViewById(R.id.container_view));
                    break;
                case 1:
                    slides[1] = new QueueSlide(1, (FrameLayout) slideViews[1].findViewById(R.id.telephone_view), (FrameLayout) slideViews[1].findViewById(R.id.container_view));
                    break;
                case 2:
                    slides[2] = new DragNDropSlide(2, (FrameLayout) slideViews[2].findViewById(R.id.telephone_view), (FrameLayout) slideViews[2].findViewById(R.id.container_view));
                    break;
                case 3:
                    slides[3] = new SwipeSlide(3, (FrameLayout) slideViews[3].findViewById(R.id.telephone_view), (FrameLayout) slideViews[3].findViewById(R.id.container_view));
                    break;
                case 4:
                    slides[4] = new DoubleTapSlide(4, (FrameLayout) slideViews[4].findViewById(R.id.telephone_view), (FrameLayout) slideViews[4].findViewById(R.id.container_view));
                    break;
                case 5:
                    slides[5] = new SelectionSlide(5, (FrameLayout) slideViews[5].findViewById(R.id.telephone_view), (FrameLayout) slideViews[5].findViewById(R.id.container_view));
                    break;
                default:
                    break;
            }

            buildAnimator(i);
        }

        // Only the first page's demo runs at start; every other page begins its demo when a
        // transition ends on it.
        slides[0].startAnimate();
    }

    public boolean isAnimating() {
        for (int i = 0; i < animators.length; i++) {
            // isRunning is used rather than isStarted; these animators have no start delay, so the
            // two agree.
            if ((animators[i]) != null && animators[i].isRunning()) {
                return true;
            }
        }
        return false;
    }

    public void slideNext(final int currentSlide) {
        // Fresh animators, each with its own end listener, are built before every transition.
        buildAllAnimators();
        for (int i = 0; i < animators.length; i++) {
            // Each page moves from (i − currentSlide) to (i − currentSlide − 1) screen widths.
            // With a 1080 px width and currentSlide 2, page 2 goes from 0 to −1080 and page 3 from
            // 1080 to 0, taking the visible place.
            animators[i].setFloatValues(Config.PX_WIDTH * i - Config.PX_WIDTH * currentSlide, Config.PX_WIDTH * i - Config.PX_WIDTH * (currentSlide + 1));
            animators[i].start();
        }
    }

    private void buildAllAnimators() {
        for (int i = 0; i < animators.length; i++) {
            buildAnimator(i);
        }
    }

    private void buildAnimator(final int index) {
        animators[index] = ObjectAnimator.ofFloat(slideViews[index], property, 0, 0);
        animators[index].setDuration(duration);
        animators[index].setInterpolator(interpolator);
        // After a slide transition, start the visible slide's animation and stop the others
        animators[index].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The tour's slide index must already name the page being moved to when the
                // transition ends. That page starts only if it is not already animating, and any
                // other page still animating is stopped, so once all animators have ended only the
                // current page can be looping.
                if (tour.getSlideIndex() == index && !slides[index].isAnimating()) {
                    slides[index].startAnimate();
                }
                else if (slides[index].isAnimating()) {
                    slides[index].stopAnimate();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
}
