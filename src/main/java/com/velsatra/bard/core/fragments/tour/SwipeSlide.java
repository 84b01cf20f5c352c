/*
 * Animates a looping demo of swiping a list row away on the mock phone screen. The constructor
 * stacks eight rows, keeps the finger marker and coloured lines of the first row only, and builds
 * five animators in two phases. In the first phase the finger fades in, then the first row slides
 * right and fades out; in the second the lines fade in while the whole list slides up by one row.
 * fadeOut's end listener resets every row and shifts the list down before starting the second
 * phase. translateUp's end listener starts the first phase again, and each listener does so only
 * while the animating flag is set.
 */
package com.velsatra.bard.core.fragments.tour;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class SwipeSlide extends Slide {
    private FrameLayout root;
    private ArrayList<View> views;
    private View telephoneFingerCircle;
    /**
     * The first row's coloured lines, visible at rest and faded back in during the second phase.
     */
    private View coloredLines;
    private boolean animating;

    private ObjectAnimator fadeInFinger,
            swipeOut,
            fadeOut,
            fadeInLines,
            translateUp;

    public SwipeSlide(int index, FrameLayout telephoneView, FrameLayout containerView) {
        super(index, telephoneView, containerView);

        root = (FrameLayout) LayoutInflater.from(containerView.getContext()).inflate(R.layout.tour_swipe, containerView, false);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        containerView.addView(root);
        // Lowers the phone frame by the same offset the selection slide uses.
        telephoneView.setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) + root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right));

        AutoResizeTextView text = (AutoResizeTextView) ((FrameLayout) telephoneView.getParent()).findViewById(R.id.title);
        text.setText(telephoneView.getContext().getResources().getString(R.string.tour_slide_3_a));

        FrameLayout.LayoutParams viewParams;

        views = new ArrayList<>();
        // One LayoutParams object is shared by all eight rows: full width, one list item high,
        // pinned to the top.
        viewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
        viewParams.gravity = Gravity.TOP;
        for (int i = 0; i < 8; i++) {
            View view = LayoutInflater.from(root.getContext()).inflate(R.layout.tour_swipe_element, root, false);
            view.setLayoutParams(viewParams);
            views.add(view);
            root.addView(views.get(views.size() - 1));
            // Rows are stacked by translation, for instance with a 60 px item height row 3 sits at
            // 180 px.
            views.get(views.size() - 1).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
            // Only row 0 takes part in the demo: its finger starts hidden and its lines shown,
            // while the other rows drop both views from layout with GONE.
            if (i == 0) {
                telephoneFingerCircle = views.get(i).findViewById(R.id.finger);
                coloredLines = views.get(i).findViewById(R.id.colored_lines);
                telephoneFingerCircle.setAlpha(0);
                coloredLines.setAlpha(1);
            }
            else {
                views.get(i).findViewById(R.id.finger).setVisibility(View.GONE);
                views.get(i).findViewById(R.id.colored_lines).setVisibility(View.GONE);
            }
        }


        // Distance the first row travels when it is swiped out
        float translationXQuantity = Config.PX_WIDTH;
        // Worked example: with a 1080 px width, top/bottom side 30, left/right side 20 and
        // internal padding 10, the distance is 1080 − 2 × 50 − 2 × 20 − 2 × 10 = 920 px.
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) + root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) + root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_internal);
        translationXQuantity -= root.getResources().getDimensionPixelSize(R.dimen.tour_internal);

        fadeInFinger = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 0, 1);
        fadeInFinger.setStartDelay(1400);
        fadeInFinger.setDuration(350);
        fadeInFinger.setInterpolator(new FastOutSlowInInterpolator());
        // Row 0 slides right by that distance from 1750 to 2100 ms, just after the finger has
        // faded in between 1400 and 1750 ms.
        swipeOut = ObjectAnimator.ofFloat(views.get(0), "translationX", 0, translationXQuantity);
        swipeOut.setStartDelay(1750);
        swipeOut.setDuration(350);
        // AccelerateInterpolator makes the row speed up as it leaves, unlike the easing used for
        // the fades.
        swipeOut.setInterpolator(new AccelerateInterpolator());
        // Same timing as swipeOut, so its end marks the end of the first phase and carries the
        // listener below.
        fadeOut = ObjectAnimator.ofFloat(views.get(0), "alpha", 1, 0);
        fadeOut.setStartDelay(1750);
        fadeOut.setDuration(350);
        fadeOut.setInterpolator(new FastOutSlowInInterpolator());
        // Reset the rows, push the list down one row and slide it back up
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Lowers the whole list by one row height so that translateUp can bring it back to
                // 0.
                root.setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
                for (int i = 0; i < views.size(); i++) {
                    // Every row returns to its stacked place, fully opaque and unswiped; the lines
                    // and finger are hidden so the next phase can fade the lines back in.
                    views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
                    views.get(i).setTranslationX(0);
                    views.get(i).setAlpha(1);
                    coloredLines.setAlpha(0);
                    telephoneFingerCircle.setAlpha(0);
                }

                // A cancelled animator also reports its end, so stopAnimate clears animating first
                // to keep this from starting the next phase.
                if (animating)
                    translateUp();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        // Both second-phase animators wait 350 ms after translateUp() is called and then run for
        // 350 ms, so the lines reappear while the list slides up.
        fadeInLines = ObjectAnimator.ofFloat(coloredLines, "alpha", 0, 1);
        fadeInLines.setStartDelay(350);
        fadeInLines.setDuration(350);
        fadeInLines.setInterpolator(new FastOutSlowInInterpolator());
        // Runs from one row height back to 0, matching the offset set in fadeOut's end listener.
        translateUp = ObjectAnimator.ofFloat(root, "translationY", root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height), 0);
        translateUp.setStartDelay(350);
        translateUp.setDuration(350);
        translateUp.setInterpolator(new FastOutSlowInInterpolator());
        translateUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Closes the loop: the first phase starts again only while animating is set.
                if (animating)
                    swipeOutAndFadeOut();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void startAnimate() {
        // The flag is set before the first phase so that both end listeners keep the loop going.
        animating = true;
        swipeOutAndFadeOut();
    }

    @Override
    public void stopAnimate() {
        animating = false;
        // isStarted also catches animators still waiting in their start delay.
        if (fadeInFinger != null && fadeInFinger.isStarted())
            fadeInFinger.cancel();
        if (swipeOut != null && swipeOut.isStarted())
            swipeOut.cancel();
        if (fadeOut != null && fadeOut.isStarted())
            fadeOut.cancel();
        if (fadeInLines != null && fadeInLines.isStarted())
            fadeInLines.cancel();
        if (translateUp != null && translateUp.isStarted())
            translateUp.cancel();

        // Restores the state the constructor left: finger hidden, lines shown, list at the top and
        // every row back in its place.
        telephoneFingerCircle.setAlpha(0);
        coloredLines.setAlpha(1);
        root.setTranslationY(0);
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
            views.get(i).setTranslationX(0);
            views.get(i).setAlpha(1);
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    /**
     * All three start together; the finger's 1400 ms delay against 1750 ms for the other two makes
     * the finger appear first.
     */
    private void swipeOutAndFadeOut() {
        fadeInFinger.start();
        swipeOut.start();
        fadeOut.start();
    }

    /**
     * The method shares its name with the field it starts; Java keeps method and field names
     * apart, so both resolve.
     */
    private void translateUp() {
        fadeInLines.start();
        translateUp.start();
    }
}
