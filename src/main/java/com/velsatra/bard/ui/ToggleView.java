/*
 * Draws a switch as a rounded track with a round knob whose offset x runs from 0 (off) to
 * swipeableWidth (on). The toggled state is read from x alone, and the track colour follows how
 * far x has travelled. Dragging moves the knob directly. When a gesture ends, a knob already at an
 * end is reported at once; otherwise the animator carries it to the nearer end and reports when
 * done. Sizes come from the sizeX and sizeY attributes, both 0 when absent, not from measuring.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Conversions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ToggleView extends View {

    private int width;
    private int height;
    private float halfWidth;
    private float halfHeight;
    private float padding;
    /**
     * Knob offset from its leftmost place, between 0 and swipeableWidth.
     */
    private float x;
    private float backgroundDiameter;
    private float circleDiameter;
    private float backgroundRay;
    private float circleRay;
    private float swipeableWidth;
    /**
     * True while the animator runs; touches are refused then.
     */
    private boolean animating;
    private boolean touching;
    private boolean enabled;
    private Callbacks callbacks;
    private Paint backgroundPaint;
    private Paint circlePaint;
    private RectF backgroundRectF = new RectF();
    private RectF circleRectF = new RectF();
    private int color;
    private int offColor;
    private int onColor;
    private ValueAnimator animator;

    public ToggleView(Context context) {
        this(context, null);
    }

    public ToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ToggleView, 0, 0);

        try {
            width = attrsArray.getDimensionPixelSize(R.styleable.ToggleView_sizeX, 0);
            height = attrsArray.getDimensionPixelSize(R.styleable.ToggleView_sizeY, 0);
        }
        finally {
            attrsArray.recycle();
        }

        halfWidth = width / 2f;
        halfHeight = height / 2f;

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.white));
        backgroundPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(getContext().getResources().getColor(R.color.white));
        circlePaint.setAntiAlias(true);

        padding = getResources().getDimensionPixelSize(R.dimen.default_margin);

        // For example, sizeY 100, sizeX 160 and a margin of 8 give a track 50 high (ray 25), a
        // knob 34 wide (ray 17) and a swipeable width of 160 - 50 = 110. The track spans y 25 to
        // 75, and the knob spans x 8 to 42 when off and 118 to 152 when on.
        backgroundDiameter = height / 2f;
        circleDiameter = backgroundDiameter - (padding * 2f);
        backgroundRay = backgroundDiameter / 2f;
        circleRay = circleDiameter / 2f;
        swipeableWidth = width - backgroundRay * 2;
        animating = false;
        touching = false;
        enabled = true;
        backgroundRectF.set(0f, halfHeight - backgroundRay, width, halfHeight + backgroundRay);
        offColor = getResources().getColor(R.color.silver);
        onColor = getResources().getColor(R.color.turquoise);

        // One animator is reused, and setFloatValues sets its start and end for each run.
        animator = ValueAnimator.ofFloat(0, 0);
        animator.setStartDelay(0);
        animator.setDuration(350);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                x = (Float)animation.getAnimatedValue();
                // Each frame moves the knob and recomputes the colour from x / swipeableWidth.
                color = Conversions.getColorDelta(offColor, onColor, 1f / swipeableWidth * x);
                postInvalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Reports the resting state once the knob settles, both for drags that snap and
                // for animated setViewToggled calls.
                animating = false;

                if (callbacks != null) {
                    callbacks.onToggled(isToggled());
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                animating = true;
            }
        });

        // Starts off without animating, which also sets x to 0 and color to offColor before the first
        // draw.
        setViewToggled(false, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint colour changes only when the stored colour differs.
        if (color != backgroundPaint.getColor()) {
            backgroundPaint.setColor(color);
        }
        circleRectF.set(padding + x, halfHeight - circleRay, padding + circleDiameter
                + x, halfHeight + circleRay);
        canvas.drawRoundRect(backgroundRectF, backgroundRay, backgroundRay, backgroundPaint);
        canvas.drawRoundRect(circleRectF, circleRay, circleRay, circlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while animating or disabled. touching is cleared, so the next
        // gesture must start with a fresh ACTION_DOWN.
        if (animating || !enabled) {
            super.onTouchEvent(event);
            touching = false;
            return false;
        }
        // The first ACTION_DOWN only marks the gesture, and the knob moves from the events that
        // follow.
        if (!touching && event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        else if (touching && (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE)) {
            // Centres the knob under the finger: with a ray of 25 and a track of 110, a touch at
            // 80 gives x 55, half way. Touches past either end clamp to 0 or 110.
            x = event.getX();
            x -= backgroundRay;
            if (x < 0)
                x = 0;
            if (x > swipeableWidth)
                x = swipeableWidth;
            color = Conversions.getColorDelta(offColor, onColor, 1f / swipeableWidth * x);
            postInvalidate();
        }
        else {
            // Gesture ended: report the state or snap to the closer side
            touching = false;
            // Only a drag clamped to an edge lands exactly on an end, and then no animation is
            // needed.
            if (x == 0 || x == swipeableWidth) {
                if (callbacks != null) {
                    callbacks.onToggled(isToggled());
                }
            }
            else {
                toggleToNearest(true);
            }
            return false;
        }
        return true;
    }

    /**
     * Snaps to the nearer end, with the midpoint going to on: on a track of 110, x 54 goes to 0
     * and x 55 to 110. The animated branch cancels any running animation and starts from the
     * current x.
     */
    private void toggleToNearest(boolean animate) {
        float targetX = 0f;

        if (!animate) {
            targetX = x < swipeableWidth / 2 ? 0f : swipeableWidth;
            x = targetX;
            color = x < swipeableWidth / 2 ? offColor : onColor;
            postInvalidate();
        }
        else {
            if (animator.isRunning()) {
                animator.cancel();
            }
            float targetValue = x < swipeableWidth / 2 ? 0f : swipeableWidth;
            animator.setFloatValues(x, targetValue);
            animator.start();
        }
    }

    /**
     * Without animation the knob and colour jump at once and no callback fires. With animation the
     * knob slides from wherever it is, and onAnimationEnd reports the new state.
     */
    public void setViewToggled(boolean toggled, boolean animate) {
        float targetX = 0f;

        if (!animate) {
            targetX = toggled ? swipeableWidth : 0f;
            x = targetX;
            color = toggled ? onColor : offColor;
            postInvalidate();
        }
        else {
            if (animator.isRunning()) {
                animator.cancel();
            }
            float targetValue = toggled ? swipeableWidth : 0;
            animator.setFloatValues(x, targetValue);
            animator.start();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isToggled() {
        // Exact comparison: any position short of the right end, including one mid-drag, reads as
        // off.
        return x == swipeableWidth;
    }

    public interface Callbacks {
        void onToggled(boolean toggled);
    }
}
