/*
 * Tour slide with no views of its own: it only sets the telephone offset and keeps an animating
 * flag that startAnimate and stopAnimate toggle.
 */
package com.velsatra.bard.core.fragments.tour;

import android.view.View;
import android.widget.FrameLayout;

import com.velsatra.bard.R;

public class EmptySlide extends Slide{

    boolean animating;

    private View root;

    public EmptySlide(int id, FrameLayout telephoneFrame, FrameLayout container) {
        super(id, telephoneFrame, container);

        // Same telephone offset as the list slides: side top-bottom plus side left-right.
        telephoneFrame.setTranslationY(telephoneFrame.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) +
                telephoneFrame.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right));
    }

    @Override
    public void startAnimate() {
        animating = true;
    }

    @Override
    public void stopAnimate() {
        animating = false;
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }
}
