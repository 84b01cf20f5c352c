/*
 * Builds a looping tour slide in which a highlighted list row is dragged up two slots and back
 * again, with a finger marker showing the touch. The constructor inflates the layout and eight
 * stacked rows, then prebuilds two sets of animators, one per direction. startAnimate runs the
 * upward set, and the last row animator of each set starts the other set from its end listener
 * while animating is true. stopAnimate clears that flag before cancelling so the chain breaks,
 * then puts every row back in its constructor slot and hides the finger.
 */
package com.velsatra.bard.core.fragments.tour;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class DragNDropSlide extends Slide {

    private FrameLayout root;
    /**
     * Set by startAnimate and cleared by stopAnimate; the end listeners read it to decide whether
     * to start the next phase.
     */
    private boolean animating;

    /**
     * Rows in creation order, with row i resting at item height times i; this order is never
     * changed, so stopAnimate can restore slots by index.
     */
    private ArrayList<View> views;

    // animations
    private ObjectAnimator translateThreeToOne, translateTwoToThree, translateOneToTwo,
            translateOneToThree, translateTwoToOne, translateThreeToTwo;

    /**
     * Fades of the finger marker on row 2; the Up pair is started by dragUp and the Down pair by
     * dragDown, with identical timings.
     */
    private ObjectAnimator fingerFadeInUp, fingerFadeOutUp, fingerFadeInDown, fingerFadeOutDown;
    /**
     * Finger view inside row 2, the dragged row, kept so its alpha can be animated and reset.
     */
    private View telephoneFingerCircle;

    public DragNDropSlide(int id, FrameLayout telephoneFrame, FrameLayout container) {
        super(id, telephoneFrame, container);

        // Inflate the view, and add to parent
        root = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.tour_drag_n_drop,
                container, false);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(root);

        // Reset telephone to be at bottom
        telephoneFrame.setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) +
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right));

        // Set telephone text
        AutoResizeTextView title = (AutoResizeTextView) ((FrameLayout) telephoneFrame.getParent())
                .findViewById(R.id.title);
        title.setText(telephoneFrame.getContext().getResources().getString(R.string.tour_slide_2_a));


        views = new ArrayList<>();

        // Every row shares one params object: full width, one item height, anchored at the top so
        // that translationY alone sets each row's slot.
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
        viewParams.gravity = Gravity.TOP;

        // With item height h, row i starts at i*h, so h = 100 px puts the eight rows at 0, 100,
        // and so on up to 700.
        for (int i = 0; i < 8; i++) {
            View view = LayoutInflater.from(root.getContext()).inflate(R.layout.tour_drag_n_drop_element,
                    root, false);
            view.setLayoutParams(viewParams);

            views.add(view);
            root.addView(views.get(views.size() - 1));
            // Set position
            views.get(views.size() - 1).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);

            // Row 2 is the dragged row: it gets the turquoise image and keeps its finger view,
            // starting transparent, while every other row hides its finger view.
            if (i == 2) {
                telephoneFingerCircle = views.get(i).findViewById(R.id.finger);
                views.get(i).findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_turquoise);
                telephoneFingerCircle.setAlpha(0);
            } else {
                views.get(i).findViewById(R.id.finger).setVisibility(View.GONE);
            }
        }

        // Upward phase: row 2 moves from 2h to 0 while row 1 moves from h to 2h. Each move lasts
        // 1/3 of 1050 ms, which is 350 ms, and the 1750 ms delay equals the finger fade-in delay
        // of 1400 plus its 350 ms, so the drag begins once the finger is fully shown.
        translateThreeToOne = ObjectAnimator.ofFloat(views.get(2), "translationY",
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * 2, 0);
        translateThreeToOne.setStartDelay(1750);
        translateThreeToOne.setDuration((long) (1.0 / 3.0 * 1050));
        translateThreeToOne.setInterpolator(new FastOutSlowInInterpolator());

        translateTwoToThree = ObjectAnimator.ofFloat(views.get(1), "translationY",
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height),
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * 2);
        translateTwoToThree.setStartDelay(1750);
        translateTwoToThree.setDuration((long) (1.0 / 3.0 * 1050));
        translateTwoToThree.setInterpolator(new FastOutSlowInInterpolator());

        // Row 0 steps from 0 to h 116 ms after the others (1866 vs 1750), so it ends last, at 2216
        // ms; its end listener is the one that starts dragDown.
        translateOneToTwo = ObjectAnimator.ofFloat(views.get(0), "translationY",
                0, root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
        translateOneToTwo.setStartDelay(1866);
        translateOneToTwo.setDuration((long) (1.0 / 3.0 * 1050));
        translateOneToTwo.setInterpolator(new FastOutSlowInInterpolator());
        translateOneToTwo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chain into the reverse drag. The two phases start each other, so the loop runs
                // until stopAnimate clears animating (a cancel also ends here).
                if (animating)
                    dragDown();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Downward phase, run on the order the upward one leaves: row 2 goes from 0 back to 2h,
        // row 0 from h to 0 and row 1 from 2h to h, which restores the constructor layout so the
        // loop can repeat.
        translateOneToThree = ObjectAnimator.ofFloat(views.get(2), "translationY",
                0, root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * 2);
        translateOneToThree.setStartDelay(1750);
        translateOneToThree.setDuration((long) (1.0 / 3.0 * 1050));
        translateOneToThree.setInterpolator(new FastOutSlowInInterpolator());

        translateTwoToOne = ObjectAnimator.ofFloat(views.get(0), "translationY",
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height), 0);
        translateTwoToOne.setStartDelay(1750);
        translateTwoToOne.setDuration((long) (1.0 / 3.0 * 1050));
        translateTwoToOne.setInterpolator(new FastOutSlowInInterpolator());

        translateThreeToTwo = ObjectAnimator.ofFloat(views.get(1), "translationY",
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * 2,
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
        // As in the upward phase, this move starts last and ends at 2216 ms, and its end listener
        // starts dragUp.
        translateThreeToTwo.setStartDelay(1866);
        translateThreeToTwo.setDuration((long) (1.0 / 3.0 * 1050));
        translateThreeToTwo.setInterpolator(new FastOutSlowInInterpolator());
        translateThreeToTwo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animating)
                    dragUp();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The finger shows from 1400 to 1750 ms, just before the drag, and fades from 2216 to 2566
        // ms, beginning when the last row settles.
        fingerFadeInUp = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 0, 1);
        fingerFadeInUp.setStartDelay(700 * 2);
        fingerFadeInUp.setDuration((long) (1.0 / 3.0 * 1050));
        fingerFadeInUp.setInterpolator(new FastOutSlowInInterpolator());

        fingerFadeOutUp = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 1, 0);
        fingerFadeOutUp.setStartDelay(2216);
        fingerFadeOutUp.setDuration((long) (1.0 / 3.0 * 1050));
        fingerFadeOutUp.setInterpolator(new FastOutSlowInInterpolator());

        fingerFadeInDown = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 0, 1);
        fingerFadeInDown.setStartDelay(700 * 2);
        fingerFadeInDown.setDuration((long) (1.0 / 3.0 * 1050));
        fingerFadeInDown.setInterpolator(new FastOutSlowInInterpolator());

        fingerFadeOutDown = ObjectAnimator.ofFloat(telephoneFingerCircle, "alpha", 1, 0);
        fingerFadeOutDown.setStartDelay(2216);
        fingerFadeOutDown.setDuration((long) (1.0 / 3.0 * 1050));
        fingerFadeOutDown.setInterpolator(new FastOutSlowInInterpolator());
    }

    @Override
    public void startAnimate() {
        // Set before dragUp so the end listeners keep chaining the phases.
        animating = true;
        dragUp();
    }

    @Override
    public void stopAnimate() {
        // Cleared before any cancel, because cancelling an animator runs its end listener, which
        // would otherwise start the next phase again.
        animating = false;

        // isStarted is also true during a start delay, so animators that are still waiting get
        // cancelled too.
        if (translateThreeToOne != null && translateThreeToOne.isStarted())
            translateThreeToOne.cancel();
        if (translateTwoToThree != null && translateTwoToThree.isStarted())
            translateTwoToThree.cancel();
        if (translateOneToTwo != null && translateOneToTwo.isStarted())
            translateOneToTwo.cancel();
        if (translateOneToThree != null && translateOneToThree.isStarted())
            translateOneToThree.cancel();
        if (translateTwoToOne != null && translateTwoToOne.isStarted())
            translateTwoToOne.cancel();
        if (translateThreeToTwo != null && translateThreeToTwo.isStarted())
            translateThreeToTwo.cancel();

        if(fingerFadeInUp != null && fingerFadeInUp.isStarted())
            fingerFadeInUp.cancel();
        if(fingerFadeOutUp != null && fingerFadeOutUp.isStarted())
            fingerFadeOutUp.cancel();
        if(fingerFadeInDown != null && fingerFadeInDown.isStarted())
            fingerFadeInDown.cancel();
        if(fingerFadeOutDown != null && fingerFadeOutDown.isStarted())
            fingerFadeOutDown.cancel();

        // Cancels leave rows mid-move, so every row is put back at i*h; this reset has to come
        // after the cancels.
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
        }

        telephoneFingerCircle.setAlpha(0);
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    // Chained animations
    private void dragUp() {
        // All five animators start at once; their start delays, not the call order, set the
        // sequence, and the phase ends when translateOneToTwo's listener calls dragDown.
        translateThreeToOne.start();
        translateTwoToThree.start();
        translateOneToTwo.start();
        fingerFadeInUp.start();
        fingerFadeOutUp.start();
    }

    private void dragDown() {
        // Same pattern as dragUp; translateThreeToTwo's listener closes the loop by calling
        // dragUp.
        translateOneToThree.start();
        translateTwoToOne.start();
        translateThreeToTwo.start();
        fingerFadeInDown.start();
        fingerFadeOutDown.start();
    }
}
