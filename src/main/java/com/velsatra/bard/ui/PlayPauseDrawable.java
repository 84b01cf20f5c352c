/*
 * Draws a play/pause button as two filled five-point polygons that morph between the two halves of
 * a right-pointing triangle and two vertical bars. The geometry, the Paint and both animators are
 * built on the first onDraw once the view is measured, and built again after requestInitialize.
 * The shared interpolation value picks the shape: 0 draws the triangle, 1 draws the bars, and on
 * each frame every point is lerped between its triangle position and its bar position. toPlay and
 * toPause run 150 ms animators that drive interpolation and flip play only when the animation
 * reaches its end value, while setPlay and setPause jump straight to the end state.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Debug;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Play/pause icon that morphs between a triangle and two bars.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PlayPauseDrawable extends View {

    /**
     * True while the triangle is shown (interpolation 0). It starts false to match the initial
     * interpolation of 1, which draws the bars.
     */
    boolean play = false;
    /**
     * True only while an animator reports a value strictly between 0 and 1. setPlay, setPause and
     * reinitialization clear it.
     */
    boolean animating;
    float cornerValue;

    float size, triangleHeight;
    float internalPadding;
    /**
     * Morph position shared by onDraw and both animator listeners: 0 is the triangle and 1 is the
     * bars.
     */
    float interpolation = 1;
    /**
     * Kept as a field and used as onDraw's loop counter over the five polygon points.
     */
    int pointIndex;

    boolean initialized;

    AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    ValueAnimator playToPauseAnimator, pauseToPlayAnimator;
    Paint paint;
    Path pathA, pathB;

    /**
     * Each array holds five [x, y] points in drawing order, and point 4 repeats point 0. Index i
     * of a triangle array morphs into index i of the matching bar array, so all four arrays must
     * keep the same length and point order.
     */
    float[][] triangleAPoints = new float[5][];
    float[][] triangleBPoints = new float[5][];
    float[][] squareAPoints = new float[5][];
    float[][] squareBPoints = new float[5][];

    public PlayPauseDrawable(Context context) {
        this(context, null);
    }

    public PlayPauseDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * Makes the next onDraw recompute the geometry and rebuild the Paint and both animators. The
     * rebuilt Paint is white again, so any color from setColor has to be set again.
     */
    public void requestInitialize() {
        initialized = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Setup needs the measured size, which is only known after layout, so it runs on the first
        // draw rather than in the constructor.
        if (!initialized) {
            initialized = true;
            animating = false;

            internalPadding = getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
            // Corner radius and stroke width are a sixth of the content width, which is the
            // measured width minus both paddings and two internalPadding margins. With width 100,
            // no padding and internalPadding 4, this gives 92 / 6 ≈ 15.3.
            cornerValue = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() -
                    internalPadding - internalPadding) / 6.0f;

            paint = new Paint();
            paint.setAntiAlias(true);
            // FILL_AND_STROKE with a stroke as wide as the CornerPathEffect radius rounds and
            // slightly thickens every corner of both shapes.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(getContext().getResources().getColor(R.color.white));
            paint.setPathEffect(new CornerPathEffect(cornerValue));
            paint.setStrokeWidth(cornerValue);
            pathA = new Path();
            pathA.setFillType(Path.FillType.EVEN_ODD);
            pathB = new Path();
            pathB.setFillType(Path.FillType.EVEN_ODD);

            size = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() -
                    internalPadding - internalPadding;
            // Height of an equilateral triangle whose altitude equals size: 2 * 92 / √3 ≈ 106.2 in
            // the example above. The bars use the same height, so the outline doesn't jump
            // vertically while morphing.
            triangleHeight = 2 * size / (float) Math.sqrt(3);
            // Each bar is a third of the content width (92 / 3 ≈ 30.7), which leaves a gap of one
            // bar width between bar A on the left and bar B on the right.
            float squareWidth = (getMeasuredWidth() - getPaddingRight() - internalPadding -
                    (getPaddingLeft() + internalPadding)) / 3f;

            // pathA's triangle half is the left trapezoid. Its left edge sits at paddingLeft + 2 *
            // internalPadding, so the triangle is shifted right by internalPadding relative to the
            // content box. Points 1 and 2 lie on the slanted edges 60% of the way to the tip,
            // because both x and y are lerped by 0.6. With the example numbers, x = 4 + lerp(4,
            // 96, 0.6) = 63.2.
            triangleAPoints[0] = new float[] {
                    getPaddingLeft() + internalPadding + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            triangleAPoints[1] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .6f),
                    lerp(getMeasuredHeight() / 2.0f + triangleHeight / 2.0f,
                            getMeasuredHeight() / 2.0f, .6f) };

            triangleAPoints[2] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .6f),
                    lerp(getMeasuredHeight() / 2.0f - triangleHeight / 2.0f,
                            getMeasuredHeight() / 2.0f, .6f) };

            triangleAPoints[3] = new float[] {
                    getPaddingLeft() + internalPadding + internalPadding,
                    getMeasuredHeight() / 2.0f - triangleHeight / 2.0f };

            triangleAPoints[4] = new float[] {
                    getPaddingLeft() + internalPadding + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            // pathB's half is the tip. It starts 40% along the width, so it overlaps pathA's
            // trapezoid between 40% and 60%. Point 3 sits on its base line at mid-height, which
            // gives this polygon the five points the bar needs.
            triangleBPoints[0] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .4f),
                    lerp(getMeasuredHeight() / 2.0f + triangleHeight / 2.0f,
                            getMeasuredHeight() / 2.0f, .4f) };

            // The tip works out to measured width minus paddingRight, on the vertical center.
            triangleBPoints[1] = new float[] {
                    internalPadding + getMeasuredWidth() - getPaddingRight() - internalPadding,
                    getMeasuredHeight() / 2.0f };

            triangleBPoints[2] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .4f),
                    lerp(getMeasuredHeight() / 2.0f - triangleHeight / 2.0f,
                            getMeasuredHeight() / 2.0f, .4f) };

            triangleBPoints[3] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .4f),
                    getMeasuredHeight() / 2.0f };

            triangleBPoints[4] = new float[] {
                    internalPadding + lerp(getPaddingLeft() + internalPadding,
                            getMeasuredWidth() - getPaddingRight() - internalPadding, .4f),
                    lerp(getMeasuredHeight() / 2.0f + triangleHeight / 2.0f,
                            getMeasuredHeight() / 2.0f, .4f) };

            // Bar A spans one bar width from the left content edge and has the triangle's vertical
            // extent. Its points run bottom-left, bottom-right, top-right, top-left and back to
            // bottom-left.
            squareAPoints[0] = new float[] {
                    getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            squareAPoints[1] = new float[] {
                    getPaddingLeft() + internalPadding + squareWidth,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            squareAPoints[2] = new float[] {
                    getPaddingLeft() + internalPadding + squareWidth,
                    getMeasuredHeight() / 2.0f - triangleHeight / 2.0f };

            squareAPoints[3] = new float[] {
                    getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f - triangleHeight / 2.0f };

            squareAPoints[4] = new float[] {
                    getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            // Bar B starts two bar widths in and ends at the right content edge, with the same
            // point order as bar A.
            squareBPoints[0] = new float[] {
                    2 * squareWidth + getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            squareBPoints[1] = new float[] {
                    2 * squareWidth + getPaddingLeft() + internalPadding + squareWidth,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };

            squareBPoints[2] = new float[] {
                    2 * squareWidth + getPaddingLeft() + internalPadding + squareWidth,
                    getMeasuredHeight() / 2.0f - triangleHeight / 2.0f };

            squareBPoints[3] = new float[] {
                    2 * squareWidth + getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f - triangleHeight / 2.0f };

            squareBPoints[4] = new float[] {
                    2 * squareWidth + getPaddingLeft() + internalPadding,
                    getMeasuredHeight() / 2.0f + triangleHeight / 2.0f };


            // The pause animation drives interpolation from 0 to 1 (triangle to bars) and sets
            // play to false once the value reaches 1.
            playToPauseAnimator = ValueAnimator.ofFloat(0, 1);
            playToPauseAnimator.setDuration(150);
            playToPauseAnimator.setInterpolator(accelerateDecelerateInterpolator);
            playToPauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    interpolation = ((Float) animation.getAnimatedValue());
                    // animating turns false on the final frame, when the value equals an end
                    // point.
                    animating = interpolation > 0 && interpolation < 1;
                    if (interpolation == 1)
                        play = false;
                    postInvalidate();
                }
            });

            // The play animation runs the other way, from 1 to 0, and sets play to true once it
            // reaches 0.
            pauseToPlayAnimator = ValueAnimator.ofFloat(1, 0);
            pauseToPlayAnimator.setDuration(150);
            pauseToPlayAnimator.setInterpolator(accelerateDecelerateInterpolator);
            pauseToPlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    interpolation = ((Float) animation.getAnimatedValue());
                    animating = interpolation > 0 && interpolation < 1;
                    if (interpolation == 0)
                        play = true;
                    postInvalidate();
                }
            });

            postInvalidate();
        }
        // Paths are rebuilt every frame from the current interpolation, so changing interpolation
        // only needs an invalidate.
        pathA.reset();
        pathB.reset();
        // Both polygons are traced in step: point 0 starts each path and points 1–4 extend it,
        // each lerped between its triangle and bar position. At interpolation 0.5, each point is
        // halfway between the two.
        for (pointIndex = 0; pointIndex < 5; pointIndex++) {
            if (pointIndex == 0) {
                pathA.moveTo(
                        lerp(triangleAPoints[pointIndex][0], squareAPoints[pointIndex][0], interpolation),
                        lerp(triangleAPoints[pointIndex][1], squareAPoints[pointIndex][1], interpolation)
                );
                pathB.moveTo(
                        lerp(triangleBPoints[pointIndex][0], squareBPoints[pointIndex][0], interpolation),
                        lerp(triangleBPoints[pointIndex][1], squareBPoints[pointIndex][1], interpolation)
                );
            }
            else {
                pathA.lineTo(
                        lerp(triangleAPoints[pointIndex][0], squareAPoints[pointIndex][0], interpolation),
                        lerp(triangleAPoints[pointIndex][1], squareAPoints[pointIndex][1], interpolation)
                );
                pathB.lineTo(
                        lerp(triangleBPoints[pointIndex][0], squareBPoints[pointIndex][0], interpolation),
                        lerp(triangleBPoints[pointIndex][1], squareBPoints[pointIndex][1], interpolation)
                );
            }
        }
        pathA.close();
        pathB.close();
        canvas.drawPath(pathA, paint);
        canvas.drawPath(pathB, paint);
    }

    /**
     * Before the first draw, paint is null and the color is dropped; initialization then sets
     * white.
     */
    public void setColor(int color) {
        if (paint != null)
            paint.setColor(color);
        postInvalidate();
    }

    /**
     * Starts the bars-to-triangle animation and returns true, or returns false when play is
     * already set. play only changes when the animation ends, so a second call while it runs
     * cancels and restarts it. Before the first draw the animators are null, so it returns true
     * without changing anything.
     */
    public boolean toPlay() {
        boolean result;
        if (play) {
            Debug.log("playPauseDrawable.toPlay() returning false");
            result = false;
        }
        else {
            // Any running animator is cancelled first, so the two listeners don't both write
            // interpolation.
            if (pauseToPlayAnimator != null && pauseToPlayAnimator.isRunning())
                pauseToPlayAnimator.cancel();
            if (playToPauseAnimator != null && playToPauseAnimator.isRunning())
                playToPauseAnimator.cancel();
            if (pauseToPlayAnimator != null)
                pauseToPlayAnimator.start();
            Debug.log("playPauseDrawable.toPlay() returning true");
            result = true;
        }
        return result;
    }

    /**
     * Mirror of toPlay: returns false unless the triangle is showing, and otherwise starts the
     * triangle-to-bars animation.
     */
    public boolean toPause() {
        boolean result;
        if (!play) {
            Debug.log("playPauseDrawable.toPause() returning false");
            result = false;
        }
        else {
            if (pauseToPlayAnimator != null && pauseToPlayAnimator.isRunning())
                pauseToPlayAnimator.cancel();
            if (playToPauseAnimator != null && playToPauseAnimator.isRunning())
                playToPauseAnimator.cancel();
            if (playToPauseAnimator != null)
                playToPauseAnimator.start();
            Debug.log("playPauseDrawable.toPause() returning true");
            result = true;
        }
        return result;
    }

    /**
     * Jumps straight to the triangle without animating. A running animation is cancelled first so
     * its listener can't overwrite the new interpolation.
     */
    public void setPlay() {
        if (pauseToPlayAnimator != null && pauseToPlayAnimator.isRunning())
            pauseToPlayAnimator.cancel();
        if (playToPauseAnimator != null && playToPauseAnimator.isRunning())
            playToPauseAnimator.cancel();
        play = true;
        interpolation = 0;
        animating = false;
        postInvalidate();
    }

    /**
     * Same as setPlay, but jumps to the bars (interpolation 1).
     */
    public void setPause() {
        if (pauseToPlayAnimator != null && pauseToPlayAnimator.isRunning())
            pauseToPlayAnimator.cancel();
        if (playToPauseAnimator != null && playToPauseAnimator.isRunning())
            playToPauseAnimator.cancel();
        play = false;
        interpolation = 1;
        animating = false;
        postInvalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * Linear interpolation: amount 0 returns start and 1 returns stop. For example, lerp(4, 96,
     * 0.6) = 1.6 + 57.6 = 59.2.
     */
    private float lerp(float start, float stop, float amount) {
        return (1 - amount) * start + stop * amount;
    }
}
