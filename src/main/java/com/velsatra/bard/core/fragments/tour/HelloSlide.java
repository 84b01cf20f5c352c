/*
 * Moves the tour telephone up in three overshooting steps. The constructor computes the stops from
 * the screen height and dimensions, builds one animator per step and parks the telephone at the
 * first start value. startAnimate starts all three at once and their start delays space them out,
 * while stopAnimate cancels whichever are running or still waiting.
 */
package com.velsatra.bard.core.fragments.tour;

import android.view.LayoutInflater;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.ObjectAnimator;

public class HelloSlide extends Slide {

    private LinearLayout root;
    private boolean animating;

    // animations
    private ObjectAnimator animation1, animation2, animation3;

    public HelloSlide(int id, FrameLayout telephoneFrame, FrameLayout container) {
        super(id, telephoneFrame, container);

        // Inflate the view, and add to parent
        root = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.tour_hello,
                container, false);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(root);

        // Telephone positions: start below, then move up in three steps
        float borderTop = Config.PX_HEIGHT - (root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_bottom_button_container_height) * 2);
        // borderTop is the screen height minus two bottom-container heights, and the space left
        // after two side margins is split into thirds; for example PX_HEIGHT 1920, container 100
        // and margin 60 give borderTop 1720, a step of (1720 - 120) / 3 ≈ 533, a first stop ≈ 1127
        // and a second ≈ 593.
        float displacementBetweenSlides = (borderTop - root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) * 2) / 3;
        float animation1EndY = borderTop - displacementBetweenSlides -
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom);
        float animation2EndY = animation1EndY - displacementBetweenSlides;
        // The last stop is the fixed lateral margin, not derived from the step size.
        float animation3EndY = root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_margin_lateral);

        // Each step lasts 350 ms after delays of 700, 2050 and 3400 ms, so they run at 700–1050,
        // 2050–2400 and 3400–3750 with 1000 ms pauses; explicit start values make each step begin
        // at the previous stop, and tension 2 overshoots the stop before settling.
        animation1 = ObjectAnimator.ofFloat(telephoneFrame, "translationY", borderTop, animation1EndY);
        animation1.setStartDelay(700);
        animation1.setDuration(350);
        animation1.setInterpolator(new OvershootInterpolator(2));

        animation2 = ObjectAnimator.ofFloat(telephoneFrame, "translationY", animation1EndY, animation2EndY);
        animation2.setStartDelay(2050);
        animation2.setDuration(350);
        animation2.setInterpolator(new OvershootInterpolator(2));

        animation3 = ObjectAnimator.ofFloat(telephoneFrame, "translationY", animation2EndY, animation3EndY);
        animation3.setStartDelay(3400);
        animation3.setDuration(350);
        animation3.setInterpolator(new OvershootInterpolator(2));

        // Matches animation1's start value, so the telephone sits there during the first 700 ms
        // delay.
        telephoneFrame.setTranslationY(borderTop);
    }

    @Override
    public void startAnimate() {
        animating = true;
        if (animation1 != null)
            animation1.start();
        if (animation2 != null)
            animation2.start();
        if (animation3 != null)
            animation3.start();
    }

    @Override
    public void stopAnimate() {
        animating = false;
        if (animation1 != null && animation1.isStarted())
            animation1.cancel();
        if (animation2 != null && animation2.isStarted())
            animation2.cancel();
        if (animation3 != null && animation3.isStarted())
            animation3.cancel();
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }
}
