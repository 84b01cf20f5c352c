/*
 * Draws an animated loading indicator: a thick figure-eight curve that grows in, stays drawn while
 * a shorter segment runs around it, then shrinks away. Two linear ValueAnimators feed a phase from
 * 0 to 2π into fields that onDraw reads. One drives the background curve; the other drives the
 * runner segment at twice the duration. Each draw rebuilds a Path from points on the curve.
 * postStart and postStop only set requests or kick off the animators, while the START, CYCLE, STOP
 * and IDLE transitions happen in onAnimationRepeat, so each phase after the start lasts whole
 * loops. The background leaves its cycle only after the runner has entered STOP, which it learns
 * through stopRunnerCalled, and BernoulliUnchained reports each step.
 */
package com.velsatra.bard.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velsatra.bard.R;

public class BernoulliView extends View {
    /**
     * Scratch state: x and y hold the point last computed by calculateLemniscateOfBernoulli, and
     * currentTime and currentCounter hold the walk position in instantiatePath, so they only mean
     * something during a draw.
     */
    private float x, y, currentTime;
    private int currentCounter;
    /**
     * width and height come from the sizeX and sizeY attributes, not from layout, and fix the
     * curve's size and centre; steps is the number of points spanning the whole curve.
     */
    private int steps, width, height, backgroundDuration, runnerDuration;
    /**
     * period is 2π; backgroundTime and runnerTime are the latest animated phases, step is the
     * phase advance between adjacent points, and viewScale is the curve's scale in pixels.
     */
    private float period, backgroundTime, runnerTime, step, viewScale;
    private Paint backgroundPaint, runnerPaint;
    private Path backgroundPath, runnerPath;
    /**
     * Each plain field holds the phase currently drawn, and each Requested field holds a pending
     * change set by postStart or postStop.
     */
    private Action backgroundAction, backgroundActionRequested, runnerAction, runnerActionRequested;
    /**
     * stopRunnerCalled is true from the loop where the runner enters STOP until the loop where it
     * reaches IDLE, and the background waits on it before stopping; callOnDraw gates all drawing.
     */
    private boolean stopRunnerCalled = false, callOnDraw = true;
    private ValueAnimator backgroundAnimator, runnerAnimator;
    private BernoulliUnchained bernoulliUnchained;

    /**
     * In onDraw, START draws a growing shape, CYCLE a steady one, STOP a shrinking one, and IDLE
     * nothing.
     */
    public enum Action {
        START, CYCLE, STOP, IDLE
    }

    public BernoulliView(Context context) {
        this(context, null);
    }

    public BernoulliView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BernoulliView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Load attributes (index 0: width, index 1: height)
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BernoulliView, 0, 0);
        try {
            width = attributes.getDimensionPixelSize(R.styleable.BernoulliView_sizeX, 0);
            height = attributes.getDimensionPixelSize(R.styleable.BernoulliView_sizeY, 0);
        } finally {
            attributes.recycle();
        }
        backgroundAction = Action.IDLE;
        runnerAction = Action.IDLE;
        backgroundActionRequested = Action.IDLE;
        runnerActionRequested = Action.IDLE;
        period = (float) Math.PI * 2;
        backgroundTime = 0;
        runnerTime = 0;
        backgroundDuration = 350;
        runnerDuration = backgroundDuration * 2;
        // Diagonal in pixels, truncated: a 300 by 400 size gives 500 points around the curve, so
        // point density follows the view size.
        steps = (int)Math.sqrt(width * width + height * height);
        // Phase advance per point; with 500 steps each point moves about 0.0126 radians.
        step = period / steps;
        // Set viewScale
        viewScale = 0;
        // Counts up to the smaller of 40% of width and the height, rounded up: width 100 and
        // height 30 stop at 30, while width 100 and height 50 stop at 40.
        while (viewScale < width * 0.4f && viewScale < height) {
            viewScale++;
        }
        // Initializing the background's paint
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.charcoal));
        // Corner radius and stroke width are 40% of viewScale, so a viewScale of 40 gives a 16 px
        // stroke that thickens the thin path into a band.
        backgroundPaint.setPathEffect(new CornerPathEffect((int)viewScale * 0.4f));
        backgroundPaint.setStrokeWidth((int)viewScale * 0.4f);
        // Initializing the runner's paint
        runnerPaint = new Paint();
        runnerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        runnerPaint.setColor(getContext().getResources().getColor(R.color.turquoise));
        runnerPaint.setPathEffect(new CornerPathEffect((int)viewScale * 0.4f));
        runnerPaint.setStrokeWidth((int)(viewScale * 0.4f));
        // Initializing the paths
        backgroundPath = new Path();
        backgroundPath.setFillType(Path.FillType.EVEN_ODD);
        runnerPath = new Path();
        runnerPath.setFillType(Path.FillType.EVEN_ODD);
        // Initializing the update listener and animator for the background
        backgroundAnimator = ValueAnimator.ofFloat(0f, period);
        backgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
        backgroundAnimator.setRepeatMode(ValueAnimator.RESTART);
        backgroundAnimator.setDuration(backgroundDuration);
        backgroundAnimator.setInterpolator(new LinearInterpolator());
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundTime = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        backgroundAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {
                // START becomes CYCLE after one full grow loop. CYCLE becomes STOP only once a
                // stop is requested and the runner has already entered STOP. STOP ends after one
                // shrink loop by cancelling, which does not call this listener again.
                if (backgroundAction == Action.START) {
                    backgroundAction = Action.CYCLE;
                } else if (backgroundAction == Action.CYCLE && backgroundActionRequested == Action.STOP && stopRunnerCalled) {
                    backgroundAction = Action.STOP;
                    backgroundActionRequested = Action.IDLE;
                } else if (backgroundAction == Action.STOP) {
                    backgroundAction = Action.IDLE;
                    backgroundAnimator.cancel();
                }
            }
        });
        // Initializing the update listener and animator for the runner
        runnerAnimator = ValueAnimator.ofFloat(0f, period);
        runnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        runnerAnimator.setRepeatMode(ValueAnimator.RESTART);
        runnerAnimator.setDuration(runnerDuration);
        runnerAnimator.setInterpolator(new LinearInterpolator());
        runnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                runnerTime = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        runnerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {
                // START becomes CYCLE after one loop and reports onLoadingStarted. A requested
                // stop is taken at the next loop boundary and flagged for the background. After
                // one shrink loop the runner cancels, clears the flag and reports
                // onLoadingStopped.
                if (runnerAction == Action.START) {
                    runnerAction = Action.CYCLE;
                    if (bernoulliUnchained != null) {
                        bernoulliUnchained.onLoadingStarted();
                    }
                } else if (runnerAction == Action.CYCLE && runnerActionRequested == Action.STOP) {
                    stopRunnerCalled = true;
                    runnerAction = Action.STOP;
                    runnerActionRequested = Action.IDLE;
                } else if (runnerAction == Action.STOP) {
                    stopRunnerCalled = false;
                    runnerAction = Action.IDLE;
                    runnerAnimator.cancel();
                    if (bernoulliUnchained != null) {
                        bernoulliUnchained.onLoadingStopped();
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While paused the animators keep running and states keep changing; only drawing is
        // skipped.
        if (callOnDraw) {
            if (backgroundAction == Action.START) {
                // Growing background centred at phase π/2: with 500 steps and backgroundTime π the
                // count is 250, half of the curve.
                instantiatePath(
                        canvas,
                        backgroundPaint,
                        backgroundPath,
                        period / 4,
                        (int)(1f / period * backgroundTime * steps * 1f)
                );
            } else if (backgroundAction == Action.CYCLE) {
                // All steps are drawn here, so the centre phase makes no difference.
                instantiatePath(
                        canvas,
                        backgroundPaint,
                        backgroundPath,
                        0,
                        steps
                );
            } else if (backgroundAction == Action.STOP) {
                // Shrinks from the whole curve back to nothing as backgroundTime goes from 0 to
                // 2π.
                instantiatePath(
                        canvas,
                        backgroundPaint,
                        backgroundPath,
                        period / 4,
                        (int)((1f - 1f / period * backgroundTime) * steps * 1f)
                );
            }
            // The runner is centred a quarter loop ahead of runnerTime and grows to a quarter of
            // the curve; runnerTime π with 500 steps gives 62 points.
            if (runnerAction == Action.START) {
                instantiatePath(
                        canvas,
                        runnerPaint,
                        runnerPath,
                        (runnerTime + (period / 4)) % period,
                        (int)((1f / period) * runnerTime * steps * 0.25f)
                );
            } else if (runnerAction == Action.CYCLE) {
                instantiatePath(
                        canvas,
                        runnerPaint,
                        runnerPath,
                        (runnerTime + (period / 4)) % period,
                        (int) (steps * 0.25f)
                );
            } else if (runnerAction == Action.STOP) {
                instantiatePath(
                        canvas,
                        runnerPaint,
                        runnerPath,
                        (runnerTime + (period / 4)) % period,
                        (int)((1f - 1f / period * runnerTime) * steps * 0.25f)
                );
            }
        }
    }

    /**
     * Writes into x and y the point at phase time on a figure-eight curve: before scaling, t=0
     * gives (1,0) and t=π/2 gives the crossing (0,0). The curve is then scaled by viewScale and
     * centred on width/2 and height/2, both integer-divided.
     */
    private void calculateLemniscateOfBernoulli(float time) {
        x = 2f / (3 - (float)Math.cos(2 * time)) * (float)Math.cos(time);
        y = 2f / (3 - (float)Math.cos(2 * time)) * (float)Math.sin(2 * time) / 2;
        x = width / 2 + x * viewScale;
        y = height / 2 + y * viewScale;
    }

    /**
     * Draws the part of the curve covering steps points centred on phase time; the parameter steps
     * shadows the field, while step is still the field's per-point phase. Fewer than 2 points
     * leaves the path empty and draws nothing.
     */
    private void instantiatePath(Canvas canvas, Paint paint, Path path, float time, int steps) {
        if (steps < 2) {
            path.reset();
            path.close();
        } else {
            path.reset();
            currentCounter = 0;
            currentTime = time;
            // Walks forward n = steps/2 points from time, starting the path at the first of them.
            while (currentCounter < steps / 2) {
                calculateLemniscateOfBernoulli(currentTime);
                if (currentCounter == 0) {
                    path.moveTo(x, y);
                }
                path.lineTo(x, y);
                currentTime = (currentTime + step) % period;
                currentCounter++;
            }
            // Then walks backward through all 2n+1 points from time+n·step to time−n·step, ending
            // one step past that. With steps 4, n is 2, giving points at +2, +1, 0, −1 and −2
            // steps. A negative phase is harmless because the trigonometry is periodic.
            while (currentCounter >= -steps / 2) {
                calculateLemniscateOfBernoulli(currentTime);
                path.lineTo(x, y);
                currentTime = (currentTime - step) % period;
                currentCounter--;
            }
            // Walks forward again from time−(n+1)·step to time−step, so the outline runs back over
            // itself and closes at time.
            while (currentCounter < 0) {
                calculateLemniscateOfBernoulli(currentTime);
                path.lineTo(x, y);
                currentTime = (currentTime + step) % period;
                currentCounter++;
            }
            calculateLemniscateOfBernoulli(time);
            path.lineTo(x, y);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Requests START where nothing else is requested, but starts the animators only when both
     * parts are idle. In that case both phases begin from 0, the requests are cleared and
     * onLoadingStart fires; while either part is animating, nothing starts.
     */
    public void postStart() {
        if (backgroundActionRequested == Action.IDLE) {
            backgroundActionRequested = Action.START;
        }
        if (runnerActionRequested == Action.IDLE) {
            runnerActionRequested = Action.START;
        }
        if (backgroundAction == Action.IDLE && runnerAction == Action.IDLE) {
            backgroundAction = Action.START;
            runnerAction = Action.START;
            backgroundActionRequested = Action.IDLE;
            runnerActionRequested = Action.IDLE;
            backgroundAnimator.start();
            runnerAnimator.start();
            if (bernoulliUnchained != null) {
                bernoulliUnchained.onLoadingStart();
            }
        }
    }

    /**
     * Only asks for a stop: the runner takes it at its next loop boundary while cycling, then the
     * background follows. Ignored while a stop is pending, so onLoadingStop fires once per
     * accepted stop.
     */
    public void postStop() {
        // After the runner takes its stop it clears its own request, but the background's stays
        // STOP until the background stops too, so calls are ignored until then.
        if (backgroundActionRequested != Action.STOP && runnerActionRequested != Action.STOP) {
            backgroundActionRequested = Action.STOP;
            runnerActionRequested = Action.STOP;
            if (bernoulliUnchained != null) {
                bernoulliUnchained.onLoadingStop();
            }
        }
    }

    public boolean isRunning() {
        // False as soon as either part is idle, not only when both are.
        return backgroundAction != Action.IDLE && runnerAction != Action.IDLE;
    }

    public BernoulliUnchained getBernoulliUnchained() {
        return bernoulliUnchained;
    }

    public void setBernoulliUnchained(BernoulliUnchained bernoulliUnchained) {
        this.bernoulliUnchained = bernoulliUnchained;
    }

    /**
     * Takes effect on the redraw this requests; ignored after destroyBernoulliView.
     */
    public void setBackgroundPaintColor(int color) {
        if (backgroundPaint != null) {
            backgroundPaint.setColor(color);
            postInvalidate();
        }
    }

    public void setRunnerPaintColor(int color) {
        if (runnerPaint != null) {
            runnerPaint.setColor(color);
            postInvalidate();
        }
    }

    /**
     * No redraw is requested, so the change shows at the next frame.
     */
    public void setAntialiasEnabled(boolean antialiasEnabled) {
        if (backgroundPaint != null) {
            backgroundPaint.setAntiAlias(antialiasEnabled);
        }
        if (runnerPaint != null) {
            runnerPaint.setAntiAlias(antialiasEnabled);
        }
    }

    public void pause() {
        // Only hides drawing; animations, state changes and callbacks continue.
        callOnDraw = false;
    }

    public void resume() {
        callOnDraw = true;
    }

    /**
     * Cancels both animators without passing through STOP, so onLoadingStopped is not sent, and
     * drops the paints, paths and animators. Afterwards the colour and antialias setters do
     * nothing and onDraw draws nothing.
     */
    public void destroyBernoulliView() {
        callOnDraw = false;
        backgroundPaint.reset();
        runnerPaint.reset();
        backgroundPath.reset();
        backgroundPath.close();
        runnerPath.reset();
        runnerPath.close();
        backgroundAnimator.cancel();
        runnerAnimator.cancel();
        backgroundPaint = null;
        runnerPaint = null;
        backgroundPath = null;
        runnerPath = null;
        backgroundAnimator = null;
        runnerAnimator = null;
    }

    /**
     * onLoadingStart fires when postStart starts the animators, and onLoadingStarted when the
     * runner's grow loop ends. onLoadingStop fires when postStop accepts a stop, and
     * onLoadingStopped when the runner's shrink loop ends.
     */
    public interface BernoulliUnchained {
        void onLoadingStart();
        void onLoadingStarted();
        void onLoadingStop();
        void onLoadingStopped();
    }
}
