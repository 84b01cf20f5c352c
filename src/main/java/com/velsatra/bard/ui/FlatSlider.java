/*
 * A horizontal slider view drawn as a rounded track split into a filled part and an empty part,
 * with a circular thumb on top. The constructor takes sizes and colours from resources. The first
 * onDraw after construction or release() reads the measured size and sets the value range in
 * pixels from the usable track width. It also applies any pending percentage from
 * initializeWithValue and places the thumb at half the padding plus the current value.
 * onTouchEvent starts a drag only when ACTION_DOWN lands near the thumb, then moves the value and
 * reports an integer percent to the listener. setValue and setEnabled ask for a redraw by posting
 * a runnable to a main-looper handler.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsatra.bard.R;

public class FlatSlider extends View {

    /**
     * Stays -1 until the first draw after construction or release(); onTouchEvent uses
     * measuredHeight to flip Y, so touches before that draw flip against -1.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;

    private boolean initialized = false;
    private int halfWidth, halfHeight;

    /**
     * Thumb offset in pixels from the start of the track, kept between minValue and maxValue by
     * setValue.
     */
    private float currentValue;
    /**
     * Pending percentage from initializeWithValue; -1 means nothing is pending, and onDraw resets
     * it to -1 once applied.
     */
    private float initializationValue;
    private float minValue, maxValue;
    private float thumbX, thumbY;
    private float thumbWidth;
    /**
     * padding splits into half at each end of the track, and widthTouchable is the width left
     * over, which becomes maxValue.
     */
    private float padding, widthTouchable, heightTouchable;
    private float thumbRadius;

    private boolean enabled;

    private Paint unactivePaint;
    private Paint activePaint;
    private Paint thumbPaint;

    private Path unactivePath;
    private Path activePath;
    private Path thumbPath;

    private OnProgressListener onProgressListener;

    private TouchPrecondition touchPrecondition;

    public interface OnProgressListener {
        void onProgressUpdate(int progress, boolean fromUser);
        void onStartTrackingTouch();
        void onStopTrackingTouch();
    }

    public interface TouchPrecondition {
        boolean checkCanTouch();
    }

    public FlatSlider(Context context) {
        this(context, null);
    }


    public FlatSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        /**
         * Initialize default values
         */
        this.release();

        // thumbWidth sets both the horizontal hit band around the thumb and the offset subtracted
        // from the touch X while dragging.
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.default_margin);
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.default_margin);
        // Example: with a 8 px margin, padding is 16, so the track runs from x = 8 to 8 px short
        // of the right edge.
        padding = thumbWidth * 2;
        enabled = true;

        initializationValue = -1f;

        /**
         * Initialize path & paint
         */
        unactivePaint = new Paint();
        unactivePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unactivePaint.setColor(context.getResources().getColor(R.color.clouds));
        unactivePaint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.default_margin)));
        unactivePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));
        unactivePaint.setAntiAlias(true);

        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activePaint.setColor(context.getResources().getColor(R.color.turquoise));
        activePaint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.default_margin)));
        activePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));
        activePaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(context.getResources().getColor(R.color.volluto));
        thumbPaint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.default_margin)));
        thumbPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));
        thumbPaint.setAntiAlias(true);

        unactivePath = new Path();
        unactivePath.setFillType(Path.FillType.EVEN_ODD);

        activePath = new Path();
        activePath.setFillType(Path.FillType.EVEN_ODD);

        thumbPath = new Path();
        thumbPath.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read only when initialized is false, so a later change in view size is not seen
        // until release() clears the flag.
        if (!initialized) {
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();

            halfWidth = measuredWidth / 2;
            halfHeight = measuredHeight / 2;

            widthTouchable = measuredWidth - padding;
            heightTouchable = measuredHeight;

            thumbY = halfHeight;

            initialized = true;

            // Example: a 200 px wide view with 16 px padding gives maxValue 184, so a value of 92
            // is 50 %.
            maxValue = widthTouchable;
            minValue = 0f;

        }

        // This must follow the block above, because maxValue is -1 until the size is known.
        // Example: 25 % with maxValue 184 gives setValue(46).
        if (initializationValue != -1f) {
            setValue((maxValue / 100f) * initializationValue);
            initializationValue = -1f;
        }

        thumbX = padding / 2 + currentValue;

        drawUnactivePath(canvas);
        drawActivePath(canvas);
        drawThumbPath(canvas);
    }

    private void drawUnactivePath(Canvas canvas) {
        unactivePath.reset();

        // The empty segment starts half a radius behind the thumb centre and the filled one ends
        // half a radius past it. They overlap under the thumb, and the thumb is drawn last so it
        // covers the join.
        unactivePath.moveTo(thumbX - (thumbRadius / 2), thumbY);
        unactivePath.lineTo(measuredWidth - (padding / 2), thumbY);
        unactivePath.close();

        canvas.drawPath(unactivePath, unactivePaint);
    }

    private void drawActivePath(Canvas canvas) {
        activePath.reset();

        activePath.moveTo(padding / 2, thumbY);
        activePath.lineTo(thumbX + (thumbRadius / 2), thumbY);
        activePath.close();

        canvas.drawPath(activePath, activePaint);
    }

    private void drawThumbPath(Canvas canvas) {
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
    }

    /**
     * Set scaled progress.
     */
    public void setValue(float currentValue) {
        // If maxValue is below minValue, as after release(), the max check runs last and the
        // result is maxValue.
        this.currentValue = currentValue;

        if (this.currentValue < minValue)
            this.currentValue = minValue;

        if (this.currentValue > maxValue)
            this.currentValue = maxValue;

        // Redraws go through the main-looper handler rather than drawing directly.
        handler.post(runnable);
    }

    /**
     * Initialize the Slider value with a passed Percent value, applied on
     * the next draw.
     */
    public void initializeWithValue(float value) {
        // Expects a percentage from 0 to 100. It is only stored here and converted to pixels in
        // the next onDraw, once maxValue is known.
        this.initializationValue = value;
    }

    /**
     * Get scaled progress.
     *
     * @return the current scaled value.
     */
    public float getValue() {
        return currentValue;
    }

    /**
     * Release the status of the Slider.
     */
    public void release() {
        // minValue is not touched here and keeps the 0 set by the last draw.
        maxValue = -1f;
        currentValue = -1f;

        measuredWidth = -1;
        measuredHeight = -1;

        initialized = false;
    }

    /**
     * Set enable.
     *
     * @param enabled enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        handler.post(runnable);
    }

    /**
     * Return enable status.
     *
     * @return enable status.
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Listener of Slider's progress, some useful callback methods are offered:
     * <code>onProgressUpdate</code>, <code>onStartTrackingTouch</code>,
     * <code>onStopTrackingTouch</code>.
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * Set a touch precondition to allow touching the Slider.
     */
    public void setTouchPrecondition(TouchPrecondition touchPrecondition) {
        this.touchPrecondition = touchPrecondition;
    }

    /**
     * Redraws the View because something has changed inside it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by setValue and setEnabled; postInvalidate queues a redraw of the view.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            postInvalidate();
        }
    };

    /**
     * True from an ACTION_DOWN on the thumb until the next ACTION_UP or ACTION_CANCEL.
     */
    boolean touching = false;
    float x, y;

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getX();
        // Y is flipped so it is measured from the bottom of the view.
        y = measuredHeight - event.getY();

        // When disabled, or when the precondition refuses, the event goes to super, any drag is
        // dropped, and false is returned. Returning false on ACTION_DOWN means the rest of that
        // gesture is not delivered here.
        if (!enabled) {
            super.onTouchEvent(event);
            touching = false;
            return false;
        }

        else if (touchPrecondition != null && !touchPrecondition
                .checkCanTouch()) {
            super.onTouchEvent(event);
            touching = false;
            return false;
        } else {
            if (!touching && event.getAction() == MotionEvent.ACTION_DOWN) { // Begin to touch
                // The hit test checks X only. Example: with thumbX 100 and thumbWidth 8, a down
                // event between 92 and 108 starts a drag.
                if (event.getX() >= (thumbX - thumbWidth)
                        && event.getX() <= (thumbX + thumbWidth)) {
                    touching = true;

                    if (onProgressListener != null) {
                        onProgressListener.onStartTrackingTouch();
                    }

                } else {
                    // A down event off the thumb still reports a stop to the listener and returns
                    // false, which gives up the gesture.
                    touching = false;

                    if (onProgressListener != null) {
                        onProgressListener.onStopTrackingTouch();
                    }
                    return false;
                }
            }

            else if (touching) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) { // Stop touching
                    touching = false;

                    if (onProgressListener != null) {
                        onProgressListener.onStopTrackingTouch();
                    }
                } else { // Actual touching
                    // The track starts at padding / 2, which equals thumbWidth, so this keeps the
                    // thumb centre under the finger. Example: x 100 with thumbWidth 8 gives value
                    // 92, and thumbX = 8 + 92 = 100.
                    setValue(x - thumbWidth);

                    if (onProgressListener != null) {
                        // Example: currentValue 92 with maxValue 184 gives 50. The int cast
                        // truncates, so 49.9 is reported as 49.
                        float percent = (100f / maxValue) * currentValue;
                        onProgressListener.onProgressUpdate((int) percent, true);
                    }
                }
            }
        }
        // Reached for a down event on the thumb, for drag moves, for the end of a drag, and for
        // any other event while not touching.
        return true;
    }
}
