/*
 * Shows a solid background colour that can be set at once or faded to a new one over 250 ms,
 * telling a listener when each fade completes.
 */
package com.velsatra.bard.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Conversions;

public class ColorSwitcherView extends View {
    private ValueAnimator animator;
    /**
     * The colour committed last; a fade blends from it and only overwrites it when the fade ends.
     */
    private int currentColor;
    private Callbacks callbacks;

    public interface Callbacks {
        void onColorChanged();
    }

    public ColorSwitcherView(Context context) {
        this(context, null);
    }

    public ColorSwitcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSwitcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setColor(context.getResources().getColor(R.color.white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Does not stop a running fade, which then blends from this colour on its next frame.
     */
    public void setColor(int color) {
        currentColor = color;
        setBackgroundColor(currentColor);
    }

    /**
     * Ignored while a fade runs, not queued. Each frame blends currentColor toward the target by
     * the eased fraction. Above 0.995 the target is committed, the animator is cancelled and
     * dropped, and onColorChanged fires, so the callback may start a new fade.
     */
    public void fadeColor(final int color) {
        if (!isAnimating()) {
            stopAllAnimations();
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(250);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float delta;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    delta = animation.getAnimatedFraction();
                    setBackgroundColor(Conversions.getColorDelta(currentColor, color, delta));
                    if (delta > 0.995f) {
                        delta = 1f;
                        setColor(color);
                        stopAllAnimations();
                        if (callbacks != null) {
                            callbacks.onColorChanged();
                        }
                    }
                }
            });
            animator.start();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Leaves animator null, so isAnimating reports false.
     */
    private void stopAllAnimations() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }
}
