/*
 * Animates a looping demo of picking items in a grid on the mock phone screen. A finger marker
 * fades in over the first cell, steps across the first three cells of the top row lighting each
 * cell's image, then fades out while the three images fade away from the third back to the first.
 * The constructor builds a 3 by 8 grid and creates all ten animators once. multiSelect starts them
 * together, and their start delays alone set the order. The end listener of the last fade-out
 * replays the sequence while the animating flag is set.
 */
package com.velsatra.bard.core.fragments.tour;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class SelectionSlide extends Slide {
    /**
     * Layout inflated from tour_selection and added to the container; it holds every grid cell and
     * the finger marker.
     */
    private FrameLayout root;
    /**
     * The 24 cells in row-major order, so indexes 0, 1 and 2 form the top row that the finger
     * walks across.
     */
    private ArrayList<View> views;
    private View telephoneFingerCircle;
    /**
     * Finger X offset that centres it in the first column; stepTranslationX is one cell width, the
     * distance between neighbouring columns.
     */
    private float startingTranslationX;
    private float stepTranslationX;

    /**
     * Set by startAnimate and cleared by stopAnimate; the end listener reads it to decide whether
     * to replay the sequence.
     */
    private boolean animating;
    private int columns;
    private int rows;
    private float gridItemWidth;
    private float gridItemHeight;

    private ObjectAnimator fingerFadeIn,
            fadeInOne,
            fingerTranslateToTwo,
            fadeInTwo,
            fingerTranslateToThree,
            fadeInThree,
            fingerFadeOut,
            fadeOutThree,
            fadeOutTwo,
            fadeOutOne;

    public SelectionSlide(int index, FrameLayout telephoneView, FrameLayout containerView) {
        super(index, telephoneView, containerView);

        root = (FrameLayout) LayoutInflater.from(containerView.getContext()).inflate(R.layout.tour_selection, containerView, false);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        containerView.addView(root);
        // Lowers the phone frame by the same two dimensions that the swipe slide uses.
        telephoneView.setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) + root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right));

        // The title is looked up in the phone frame's parent, so telephoneView must already sit
        // inside a FrameLayout that contains R.id.title.
        AutoResizeTextView text = (AutoResizeTextView) ((FrameLayout) telephoneView.getParent()).findViewById(R.id.title);
        text.setText(telephoneView.getContext().getResources().getString(R.string.tour_slide_5_a));

        FrameLayout.LayoutParams viewParams;

        views = new ArrayList<>();
        columns = 3;
        rows = 8;
        // Usable width of the phone screen, split into equal grid cells
        float translationXQuantity = Config.PX_WIDTH;
        translationXQuantity -= root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_margin_lateral);
        translationXQuantity -= root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_margin_lateral);
        translationXQuantity -= root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        translationXQuantity -= root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right);
        // Worked example: with a 1080 px width, both lateral margins at 40 and both phone sides at
        // 20, the usable width is 960. Removing two internal paddings of 10 leaves 940, so each of
        // the three cells is about 313.3 px wide.
        gridItemWidth = translationXQuantity;
        gridItemWidth -= (root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_internal) * 2);
        gridItemWidth /= columns;
        // Cells are taller than wide by four small list paddings, for instance 313.3 + 4 × 8 =
        // 345.3 px.
        gridItemHeight = gridItemWidth + root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_padding_small) * 4;
        for (int i = 0; i < columns * rows; i++) {
            View view = LayoutInflater.from(root.getContext()).inflate(R.layout.tour_selection_element, root, false);
            // The float sizes are truncated to int here, so cells are whole pixels while the row
            // offsets below still use the float height.
            viewParams = new FrameLayout.LayoutParams((int) gridItemWidth, (int) gridItemHeight);
            // The column comes from i % columns: 0 pins the cell to the left edge, 1 centres it,
            // and any other value pins it right, which spreads each row of three across the full
            // width.
            viewParams.gravity = ((i % columns == 0) ? Gravity.LEFT : ((i % columns == 1) ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT)) | Gravity.TOP;
            view.setLayoutParams(viewParams);
            views.add(view);
            root.addView(views.get(views.size() - 1));
            // The row comes from the integer division i / columns, so i = 7 lands in row 2 at 2 ×
            // gridItemHeight and, through the gravity above, in the centre column.
            views.get(views.size() - 1).setTranslationY(gridItemHeight * (i / columns));
            // Every cell's image starts invisible; only the first three are ever faded in by this
            // class.
            views.get(views.size() - 1).findViewById(R.id.fake_image).setAlpha(0);
        }

        telephoneFingerCircle = LayoutInflater.from(root.getContext()).inflate(R.layout.tour_finger_element, root, false);
        root.addView(telephoneFingerCircle);

        // Centres the finger in the first cell; dividing the int finger size by 2 is integer
        // division, so an odd size rounds down.
        startingTranslationX = gridItemWidth / 2 - root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_finger_side) / 2;
        stepTranslationX = gridItemWidth;

        // The vertical offset uses the cell width rather than its height, so the finger sits at
        // the centre of the square top part of the first cell.
        telephoneFingerCircle.setTranslationY(gridItemWidth / 2 - root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_finger_side) / 2);
        telephoneFingerCircle.setTranslationX(startingTranslationX);
        telephoneFingerCircle.setAlpha(0);
        // All start delays below count from the same multiSelect call: finger in at 1400 to 1750
        // ms, image one at 2100, move right at 2450, image two at 2800, move right at 3150, image
        // three at 3500, then the fade-outs from 4200.
        fingerFadeIn = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 0, 1);
        fingerFadeIn.setStartDelay(1400);
        fingerFadeIn.setDuration(350);
        fingerFadeIn.setInterpolator(new FastOutSlowInInterpolator());

        fadeInOne = ObjectAnimator.ofFloat(views.get(0).findViewById(R.id.fake_image), "alpha", 0, 1);
        fadeInOne.setStartDelay(2100);
        fadeInOne.setDuration(350);
        fadeInOne.setInterpolator(new FastOutSlowInInterpolator());
        fingerTranslateToTwo = ObjectAnimator.ofFloat(telephoneFingerCircle, "translationX", startingTranslationX, startingTranslationX + stepTranslationX);
        fingerTranslateToTwo.setStartDelay(2450);
        fingerTranslateToTwo.setDuration(350);
        fingerTranslateToTwo.setInterpolator(new FastOutSlowInInterpolator());
        fadeInTwo = ObjectAnimator.ofFloat(views.get(1).findViewById(R.id.fake_image), "alpha", 0, 1);
        fadeInTwo.setStartDelay(2800);
        fadeInTwo.setDuration(350);
        fadeInTwo.setInterpolator(new FastOutSlowInInterpolator());
        fingerTranslateToThree = ObjectAnimator.ofFloat(telephoneFingerCircle, "translationX", startingTranslationX + stepTranslationX, startingTranslationX + (stepTranslationX * 2));
        fingerTranslateToThree.setStartDelay(3150);
        fingerTranslateToThree.setDuration(350);
        fingerTranslateToThree.setInterpolator(new FastOutSlowInInterpolator());
        fadeInThree = ObjectAnimator.ofFloat(views.get(2).findViewById(R.id.fake_image), "alpha", 0, 1);
        fadeInThree.setStartDelay(3500);
        fadeInThree.setDuration(350);
        fadeInThree.setInterpolator(new FastOutSlowInInterpolator());
        fingerFadeOut = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 1, 0);
        fingerFadeOut.setStartDelay(4200);
        fingerFadeOut.setDuration(350);
        fingerFadeOut.setInterpolator(new FastOutSlowInInterpolator());

        // Image three fades out together with the finger, and images two and one follow 116 ms
        // apart, so fadeOutOne ends at 4432 + 350 = 4782 ms, the last moment of the cycle.
        fadeOutThree = ObjectAnimator.ofFloat(views.get(2).findViewById(R.id.fake_image), "alpha", 1, 0);
        fadeOutThree.setStartDelay(4200);
        fadeOutThree.setDuration(350);
        fadeOutThree.setInterpolator(new FastOutSlowInInterpolator());

        fadeOutTwo = ObjectAnimator.ofFloat(views.get(1).findViewById(R.id.fake_image), "alpha", 1, 0);
        fadeOutTwo.setStartDelay(4316);
        fadeOutTwo.setDuration(350);
        fadeOutTwo.setInterpolator(new FastOutSlowInInterpolator());

        fadeOutOne = ObjectAnimator.ofFloat(views.get(0).findViewById(R.id.fake_image), "alpha", 1, 0);
        fadeOutOne.setStartDelay(4432);
        fadeOutOne.setDuration(350);
        fadeOutOne.setInterpolator(new FastOutSlowInInterpolator());
        // Restart the whole sequence once the last image has faded out
        fadeOutOne.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Puts the finger back over the first column before the next cycle, whose
                // translations start from that position.
                telephoneFingerCircle.setTranslationX(startingTranslationX);
                if (animating)
                    multiSelect();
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
        // The flag must be set before multiSelect so the end listener of this run schedules the
        // next one.
        animating = true;
        multiSelect();
    }

    @Override
    public void stopAnimate() {
        // Cleared first because a cancelled animator also reports its end, and fadeOutOne's end
        // listener must then not call multiSelect again.
        animating = false;
        // isStarted also covers animators still waiting out their start delay, which is where each
        // of the ten is at the beginning of a cycle.
        if (fingerFadeIn != null && fingerFadeIn.isStarted())
            fingerFadeIn.cancel();
        if (fadeInOne != null && fadeInOne.isStarted())
            fadeInOne.cancel();
        if (fingerTranslateToTwo != null && fingerTranslateToTwo.isStarted())
            fingerTranslateToTwo.cancel();
        if (fadeInTwo != null && fadeInTwo.isStarted())
            fadeInTwo.cancel();
        if (fingerTranslateToThree != null && fingerTranslateToThree.isStarted())
            fingerTranslateToThree.cancel();
        if (fadeInThree != null && fadeInThree.isStarted())
            fadeInThree.cancel();
        if (fingerFadeOut != null && fingerFadeOut.isStarted())
            fingerFadeOut.cancel();
        if (fadeOutThree != null && fadeOutThree.isStarted())
            fadeOutThree.cancel();
        if (fadeOutTwo != null && fadeOutTwo.isStarted())
            fadeOutTwo.cancel();
        if (fadeOutOne != null && fadeOutOne.isStarted())
            fadeOutOne.cancel();

        // Returns the finger to the first column and hides it, the same state the constructor
        // leaves it in.
        telephoneFingerCircle.setTranslationX(startingTranslationX);
        telephoneFingerCircle.setAlpha(0);
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    /**
     * Starts all ten animators at once; their order on screen comes only from the start delays set
     * in the constructor, not from the order of these calls.
     */
    private void multiSelect() {
        fingerFadeIn.start();
        fadeInOne.start();
        fingerTranslateToTwo.start();
        fadeInTwo.start();
        fingerTranslateToThree.start();
        fadeInThree.start();
        fingerFadeOut.start();
        fadeOutThree.start();
        fadeOutTwo.start();
        fadeOutOne.start();
    }
}
