/*
 * Shows a numeric badge over one of the menu tabs and animates it as notifications arrive and
 * expire. The constructor inflates the badge into the parent FrameLayout, places it over the tab's
 * icon, and starts it hidden at scale zero. popNotifications adds to the count only while its tab
 * is not the current one, growing the badge from zero or re-popping it; expireNotifications and
 * expireAll take it away. Each animate method cancels any running animator first, so at most one
 * of the three runs at a time.
 */
package com.velsatra.bard.core.fragments.menu;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

public class MenuCounter {

    private View view;
    private Bard bard;
    private int notifications = 0;
    /**
     * The tab slot the badge sits over; the x offset below assumes four tabs of equal width.
     */
    private int index;

    // Animations
    private int animationsDuration = 175;
    private ObjectAnimator popAnimator;
    private ObjectAnimator rePopAnimator;
    private ObjectAnimator expireAnimator;
    /**
     * Read by the expire animator's end callback to tell a finished shrink from a cancelled one.
     */
    private boolean expireCancelled;
    private AnticipateInterpolator anticipateInterpolator;
    private OvershootInterpolator overshootInterpolator;
    private AnticipateOvershootInterpolator anticipateOvershootInterpolator;

    public MenuCounter(Bard bard, View parent, int index) {
        this.bard = bard;
        this.index = index;
        this.view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.menu_counter, (ViewGroup)parent, false);

        // Height is the badge dimension and width wraps the text; top-left gravity makes the
        // translations below offsets from the parent's corner.
        FrameLayout.LayoutParams playerCounterParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                view.getContext().getResources().getDimensionPixelSize(R.dimen.content_section_obj));
        playerCounterParams.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(playerCounterParams);
        ((FrameLayout)parent).addView(view);

        float fullWidth = Config.PX_WIDTH;
        // This is the left edge of the tab's quarter: with PX_WIDTH 1080 and index 2, it is 1080 /
        // 4 * 2 = 540.
        float tabStart = fullWidth * ((float)1)/4 * index;
        float imageSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.menu_height) - //largo del objeto
                view.getContext().getResources().getDimensionPixelSize(R.dimen.menu_image_padding)*2 - //con el padding de la imagen
                view.getContext().getResources().getDimensionPixelSize(R.dimen.menu_height_margin)*2; // la imagen sin el margen
        // Half of the space the icon leaves in its quarter, which centres the icon. For example, a
        // 270 px quarter and a 120 px icon give a gap of 75.
        float iconGap = (fullWidth * ((float)1)/4 - imageSize) / 2; //el espacio entre imagenes
        float badgeQuarter = view.getContext().getResources().getDimensionPixelSize(R.dimen.content_section_obj)/4;

        // Puts the badge's left edge a quarter of its height inside the icon's right edge, so it
        // overlaps the icon's corner. Continuing the example with a 40 px badge: 540 + 75 + 120 -
        // 10 = 725.
        view.setTranslationX(tabStart + iconGap + imageSize - badgeQuarter);
        view.setTranslationY(view.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin_small));

        notifications = 0;
        updateText();

        // Starts hidden at zero scale so that the first pop grows it from nothing.
        view.setVisibility(View.GONE);
        view.setScaleX(0);
        view.setScaleY(0);

        initAnimators();
    }

    private void updateText() {
        TextView text = (TextView) view.findViewById(R.id.counter_text);
        text.setText("" + notifications);
    }

    /**
     * Pops that arrive while this tab is current are dropped, not counted. The count before the
     * add picks the animation: from zero the pop animator runs, and otherwise the re-pop animator
     * runs.
     */
    public void popNotifications(int quantity) {
        if (bard.getMenu().getCurrentTab() != index) {
            notifications += quantity;
            updateText();

            // Subtracting quantity recovers the count before the add; for example, 0 + 3 gives 3 -
            // 3 = 0, so this is a first pop.
            if (notifications - quantity == 0) {
                animatePop();
            } else {
                animateRePop();
            }
        }
    }

    /**
     * Removes quantity from the count. At exactly zero only the text changes and the badge keeps
     * its current visibility.
     */
    public void expireNotifications(int quantity) {
        notifications -= quantity;
        // A count that goes negative hides the badge and resets it. For example, 2 - 3 = -1 calls
        // expireAll, which takes the immediate branch because -1 is not positive.
        if (notifications < 0) {
            expireAll();
        } else {
            updateText();
        }
    }

    /**
     * A positive count shrinks the badge away through the expire animator, whose end callback does
     * the reset. A zero or negative count is reset at once, with no animation.
     */
    public void expireAll() {
        if (notifications > 0) {
            animateExpire();
        } else {
            view.setVisibility(View.GONE);
            notifications = 0;
            updateText();
            view.setScaleX(0);
            view.setScaleY(0);
        }
    }

    public int getActiveNotifications() {
        return notifications;
    }

    /**
     * All three animators drive the same view's scale: pop and re-pop go to 1 and expire goes to
     * 0, each over animationsDuration ms. The 2.0 tension sets how far the interpolators pull back
     * or overshoot.
     */
    private void initAnimators(){
        anticipateInterpolator = new AnticipateInterpolator(2.0f);
        overshootInterpolator = new OvershootInterpolator(2.0f);
        anticipateOvershootInterpolator = new AnticipateOvershootInterpolator(2.0f);

        popAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        popAnimator.setDuration(animationsDuration);
        popAnimator.setInterpolator(overshootInterpolator);
        // The badge becomes visible at start so the growth can be seen. A cancel hides it, but the
        // next animator's start callback shows it again.
        popAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });

        rePopAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        rePopAnimator.setDuration(animationsDuration);
        rePopAnimator.setInterpolator(anticipateOvershootInterpolator);
        rePopAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });

        expireAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.0f));
        expireAnimator.setDuration(animationsDuration);
        expireAnimator.setInterpolator(anticipateInterpolator);
        expireAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Cleared on every start so that a cancel from an earlier run cannot block this
                // run's reset.
                expireCancelled = false;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The count resets only when the shrink completes. If a pop cancels the shrink,
                // the count is still positive, so it re-pops and continues from the old value.
                // Cancelling also ends the animator, hence the flag.
                if (expireCancelled) {
                    return;
                }
                view.setVisibility(View.GONE);
                notifications = 0;
                updateText();
                view.setScaleX(0);
                view.setScaleY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expireCancelled = true;
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs before every start because the three animators share the view's scale properties. Each
     * animator is given only an end value, so the next one animates from wherever the cancelled
     * one left the scale.
     */
    private void stopAllAnimators(){
        if (popAnimator != null && popAnimator.isRunning()) {
            popAnimator.cancel();
        }
        if (rePopAnimator != null && rePopAnimator.isRunning()) {
            rePopAnimator.cancel();
        }
        if (expireAnimator != null && expireAnimator.isRunning()) {
            expireAnimator.cancel();
        }
    }

    private void animatePop(){
        stopAllAnimators();
        popAnimator.start();
    }

    private void animateRePop(){
        stopAllAnimators();
        rePopAnimator.start();
    }

    private void animateExpire(){
        stopAllAnimators();
        expireAnimator.start();
    }


}
