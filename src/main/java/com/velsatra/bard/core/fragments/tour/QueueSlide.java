/*
 * Animates a looping queue of eight rows in which the head row, the only one with a running
 * BernoulliView, fades out and goes to the back while the rest slide up one slot. Two animators
 * alternate. fadeOutAnimator's end listener rotates the views list, offsets root down one item
 * height so nothing visibly jumps, and starts translateUp. translateUpAnimator's end listener
 * clears that offset and calls fadeOutFirst again. Both chain only while animating is true;
 * stopAnimate clears it before cancelling, then resets positions and loader states for the current
 * list order.
 */
package com.velsatra.bard.core.fragments.tour;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class QueueSlide extends Slide {

    private FrameLayout root;
    private boolean animating;

    /**
     * Current queue order, where index 0 is the head whose loader runs; the order rotates every
     * cycle and is not restored, so an index here is not a creation index.
     */
    private ArrayList<View> views;

    private ObjectAnimator translateUpAnimator;
    private ObjectAnimator fadeOutAnimator;

    public QueueSlide(int id, FrameLayout telephoneFrame, FrameLayout container) {
        super(id, telephoneFrame, container);

        // Inflate the view, and add to parent
        root = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.tour_queue,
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
        title.setText(telephoneFrame.getContext().getResources().getString(R.string.tour_slide_1_a));


        views = new ArrayList<>();

        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
        viewParams.gravity = Gravity.TOP;

        for (int i = 0; i < 8; i++) {
            View view = LayoutInflater.from(root.getContext()).inflate(R.layout.tour_queue_element,
                    root, false);
            view.setLayoutParams(viewParams);

            // Each of the eight rows gets its own background; row 7 uses the pressed-silver
            // drawable.
            switch (i) {
                case 0:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_sunflower);
                    break;
                case 1:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_carrot);
                    break;
                case 2:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_alizarin);
                    break;
                case 3:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_amethyst);
                    break;
                case 4:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_peter_river);
                    break;
                case 5:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_turquoise);
                    break;
                case 6:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_normal_emerald);
                    break;
                case 7:
                    view.findViewById(R.id.fake_image).setBackgroundResource(R.drawable.button_pressed_silver);
                    break;
            }

            ((BernoulliView) view.findViewById(R.id.bernoulli_view)).setBackgroundPaintColor(root.getResources().getColor(R.color.transparent));
            ((BernoulliView) view.findViewById(R.id.bernoulli_view)).setRunnerPaintColor(root.getResources().getColor(R.color.white));
            // Only the head row shows a started loader, and all others are stopped and GONE; the
            // end of each fade and stopAnimate reapply the same rule.
            if (i == 0) {
                ((BernoulliView) view.findViewById(R.id.bernoulli_view)).postStart();
                view.findViewById(R.id.bernoulli_view).setVisibility(View.VISIBLE);
            } else {
                ((BernoulliView) view.findViewById(R.id.bernoulli_view)).postStop();
                view.findViewById(R.id.bernoulli_view).setVisibility(View.GONE);
            }

            views.add(view);
            root.addView(views.get(views.size() - 1));
            // Set position
            views.get(views.size() - 1).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
        }

        // Built on the first row, but fadeOutFirst retargets it each cycle because the head
        // changes; the fade starts after 1400 ms and lasts 350 ms.
        fadeOutAnimator = ObjectAnimator.ofFloat(views.get(0), "alpha", 1, 0);
        fadeOutAnimator.setStartDelay(700 * 2);
        fadeOutAnimator.setDuration((long) (1.0 / 3.0 * 1050));
        fadeOutAnimator.setInterpolator(new FastOutSlowInInterpolator());
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Move the faded first element to the end of the list and show it again
                View view = views.remove(0);
                views.add(view);
                views.get(views.size() - 1).setAlpha(1);

                // Move root down by one item
                root.setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));

                // Reposition all the views and set the loader state
                for (int i = 0; i < views.size(); i++) {
                    // With root shifted down by h, re-indexing leaves every row where it was on
                    // screen; with h = 100, the old second row was at 100 and is now index 0 at 0
                    // + 100, while the faded row lands at 700 + 100 = 800.
                    views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
                    if (i == 0) {
                        ((BernoulliView) views.get(i).findViewById(R.id.bernoulli_view)).postStart();
                        views.get(i).findViewById(R.id.bernoulli_view).setVisibility(View.VISIBLE);
                    } else {
                        ((BernoulliView) views.get(i).findViewById(R.id.bernoulli_view)).postStop();
                        views.get(i).findViewById(R.id.bernoulli_view).setVisibility(View.GONE);
                    }
                }

                // Set the root up
                if (animating)
                    translateUp();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Slides root from h back to 0 after a 350 ms wait, so every row visibly moves up one slot
        // into the space the head left.
        translateUpAnimator = ObjectAnimator.ofFloat(root, "translationY",
                root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height), 0);
        translateUpAnimator.setStartDelay(350);
        translateUpAnimator.setDuration((long) (1.0 / 3.0 * 1050));
        translateUpAnimator.setInterpolator(new FastOutSlowInInterpolator());
        translateUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset root properties
                root.setTranslationY(0);

                // Move all the views up again
                for (int i = 0; i < views.size(); i++) {
                    views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
                }

                // Only chains while animating; otherwise the queue stays at rest with root at 0.
                if (animating)
                    fadeOutFirst();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void startAnimate() {
        // Set first so that both end listeners keep chaining.
        animating = true;
        fadeOutFirst();
    }

    @Override
    public void stopAnimate() {
        // Cleared before the cancels: each cancel runs its end listener, and with the flag false
        // the chain stops there.
        animating = false;

        // Cancelling fadeOutAnimator runs its end listener, which rotates the list once more,
        // restores the faded row's alpha and offsets root by h; that is why root and positions are
        // reset only after the cancels.
        if (fadeOutAnimator != null && fadeOutAnimator.isStarted())
            fadeOutAnimator.cancel();

        if (translateUpAnimator != null && translateUpAnimator.isStarted())
            translateUpAnimator.cancel();

        // Positions follow the current, rotated list order, so the queue does not return to its
        // creation order.
        root.setTranslationY(0);
        // Move all the views up again
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);
            if (i == 0) {
                ((BernoulliView) views.get(i).findViewById(R.id.bernoulli_view)).postStart();
                views.get(i).findViewById(R.id.bernoulli_view).setVisibility(View.VISIBLE);
            } else {
                ((BernoulliView) views.get(i).findViewById(R.id.bernoulli_view)).postStop();
                views.get(i).findViewById(R.id.bernoulli_view).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    // Fade out the first view; the others are moved up when it ends.
    private void fadeOutFirst() {
        // Retarget to the current head; the values 1 to 0 stay the same.
        fadeOutAnimator.setTarget(views.get(0));
        fadeOutAnimator.start();
    }

    // Move all the views up again
    private void translateUp() {
        translateUpAnimator.start();
    }
}
