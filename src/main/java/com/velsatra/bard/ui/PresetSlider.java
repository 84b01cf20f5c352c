/*
 * Draws a vertical slider for one equalizer band and converts between thumb position and a level
 * in the range -1500..1500. The first onDraw measures the view and sets the value range to the
 * track height. It then posts a REQUEST_ALL equalizer event on EventBus when MediaService is
 * running, or applies a level buffered in updateValue. Levels arrive through
 * setValueFromEqualizer, which buffers them until that first draw, and dragging the thumb moves it
 * and reports the level to an OnProgressListener. Redraws requested by the setters run through a
 * Handler on the main looper.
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
import com.velsatra.bard.core.events.ApplicationEqualizerCommunication;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.Debug;

import de.greenrobot.event.EventBus;

public class PresetSlider extends View {

    /**
     * -1 means not yet measured; release() restores it.
     */
    private int measuredWidth = -1, measuredHeight = -1;
    private int halfWidth, halfHeight;
    private float thumbX, thumbY;
    private float padding;
    private float thumbHeight, thumbRadius;
    private float currentValue, maxValue;
    private float equalizerValue, deltaValue;
    private float widthTouchable, heightTouchable;
    private boolean initialized = false;
    /**
     * Pending equalizer level, where -1 means none, so a level of exactly -1 can't be buffered.
     */
    private float updateValue = -1;
    private boolean enabled;

    private Path unactivePath;
    private Path activePath;
    private Path thumbPath;

    private Paint unactivePaint;
    private Paint activePaint;
    private Paint thumbPaint;

    private OnProgressListener onProgressListener;
    private TouchPrecondition touchPrecondition;

    public PresetSlider(Context context) {
        this(context, null);
    }

    public PresetSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Puts the slider in the unmeasured state so the first draw runs setup.
        release();

        thumbHeight = getResources().getDimensionPixelSize(R.dimen.default_margin);
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.default_margin);
        // The track is inset by one thumbHeight at the top and at the bottom. Since thumbRadius is
        // the same dimension, the thumb circle stays inside the view at both ends.
        padding = thumbHeight * 2;
        enabled = true;
        updateValue = -1;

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

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One-time setup after layout. maxValue equals the usable track height, for example 400 -
        // 32 = 368 for a 400 px view with thumbHeight 16.
        if(!initialized) {
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
            halfWidth = measuredWidth / 2;
            halfHeight = measuredHeight / 2;
            widthTouchable = measuredWidth;
            heightTouchable = measuredHeight - padding;
            thumbX = halfWidth;
            initialized = true;

            maxValue = heightTouchable;
            currentValue = 0;
            if (MediaService.running)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_ALL, -1, true));
            else if (updateValue != -1)
                setValueFromEqualizer(updateValue);
        }

        // Value 0 puts the thumb at the bottom of the track (measuredHeight - padding / 2), and
        // maxValue puts it at the top (padding / 2). In the example, value 184 gives 16 + 368 -
        // 184 = 200.
        thumbY = padding / 2 + (heightTouchable - currentValue);

        // The track line runs from the top down to just below the thumb center, and the active
        // line runs from just above the center to the bottom. They overlap under the thumb, which
        // is drawn last over both.
        drawUnactivePath(canvas);
        drawActivePath(canvas);
        drawThumbPath(canvas);

        // Applies a level buffered before setup. When MediaService is running, the setup branch
        // skips the buffered level, so it is applied here.
        if (updateValue != -1)
            setValueFromEqualizer(updateValue);
    }

    private void drawUnactivePath(Canvas canvas) {
        unactivePath.reset();
        unactivePath.moveTo(thumbX, padding / 2);
        unactivePath.lineTo(thumbX, thumbY + thumbRadius / 2);
        unactivePath.close();
        canvas.drawPath(unactivePath, unactivePaint);
    }

    private void drawActivePath(Canvas canvas) {
        activePath.reset();
        activePath.moveTo(thumbX, thumbY - thumbRadius / 2);
        activePath.lineTo(thumbX, measuredHeight - padding / 2);
        activePath.close();
        canvas.drawPath(activePath, activePaint);
    }

    private void drawThumbPath(Canvas canvas) {
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
    }

    /**
     * Clamps the value to 0..maxValue; the value is measured in pixels of track height.
     */
    public void setValue(float value) {
        currentValue = value;
        if(currentValue < 0) {
            currentValue = 0;
        }

        if(currentValue > maxValue) {
            currentValue = maxValue;
        }
        handler.post(runnable);
    }

    /**
     * Before the first draw, this only buffers the level. After that, it uses the buffered level
     * if one is pending and the argument otherwise, converts it to a track position and clears the
     * buffer.
     */
    public void setValueFromEqualizer(float value) {
        if (!initialized) {
            updateValue = value;
            return;
        }

        if (updateValue == -1)
            updateValue = value;

        // Maps the range -1500..1500 onto 0..maxValue, the inverse of onTouchEvent. With maxValue
        // 368, level 0 gives 184 and level 1500 gives 368.
        equalizerValue = updateValue + 1500;
        deltaValue = 1 / 3000f * equalizerValue;
        // Writes the y field that onTouchEvent also uses.
        y = deltaValue * maxValue;

        setValue(y);
        updateValue = -1;
        handler.post(runnable);
    }

    public float getValue() {
        return currentValue;
    }

    /**
     * Returns the slider to the unmeasured state; the next draw reads the size again and requests
     * or applies levels again.
     */
    public void release() {
        maxValue = -1;
        currentValue = -1;
        measuredWidth = -1;
        measuredHeight = -1;
        initialized = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        handler.post(runnable);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void setTouchPrecondition(TouchPrecondition touchPrecondition) {
        this.touchPrecondition = touchPrecondition;
    }

    boolean touching = false;
    float x, y;

    public boolean onTouchEvent(MotionEvent event) {
        // x and y are measured from the right and bottom edges, so y is the finger's height above
        // the bottom of the view.
        x = measuredWidth - event.getX();
        y = measuredHeight - event.getY();

        // A drag in progress ends without an onStopTrackingTouch call, and the event is not
        // consumed.
        if(!enabled) {
            super.onTouchEvent(event);
            touching = false;
            return false;
        }
        if(touchPrecondition != null && !touchPrecondition.checkCanTouch()) {
            super.onTouchEvent(event);
            touching = false;
            return false;
        }
        if(!touching && event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press counts only within thumbHeight above or below the thumb center. Returning
            // false on ACTION_DOWN anywhere else means the rest of the gesture isn't delivered to
            // this view.
            if(event.getY() >= thumbY - thumbHeight && event.getY() <= thumbY + thumbHeight) {
                touching = true;
                if(onProgressListener != null)
                    onProgressListener.onStartTrackingTouch();
            }
            else {
                touching = false;
                if(onProgressListener != null)
                    onProgressListener.onStopTrackingTouch();
                return false;
            }
        }
        else if(touching) {
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touching = false;
                if(onProgressListener != null)
                    onProgressListener.onStopTrackingTouch();
            }
            else {
                // Subtracting thumbHeight measures from the bottom of the track, so the thumb
                // center follows the finger: a finger at y 200 in a 400 px view gives value 184
                // and thumbY 200. The value is then mapped back to a level, so 92 of 368 gives
                // 0.25 * 3000 - 1500 = -750.
                setValue(y - thumbHeight);
                deltaValue = (1 / maxValue * currentValue);
                equalizerValue = deltaValue * 3000 - 1500;
                Debug.log("VALUE: " + currentValue + ", DELTA: " + deltaValue + ", EQUALIZER: " + equalizerValue);
                if(onProgressListener != null)
                    onProgressListener.onProgressUpdate((int) equalizerValue, true);
            }
        }
        // Every other event is consumed, including moves that didn't start with a press on the
        // thumb.
        return true;
    }

    public interface OnProgressListener {
        public void onStartTrackingTouch();
        public void onProgressUpdate(int progress, boolean fromUser);
        public void onStopTrackingTouch();
    }

    public interface TouchPrecondition {
        public boolean checkCanTouch();
    }

    /**
     * Runs postInvalidate from the main looper for the setters.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    };

}
