/*
 * A custom Android view that draws a filled, mirrored waveform of a decoded sound file around a
 * horizontal baseline, and scrolls it in step with playback. setSoundFile hands the file to a
 * background AsyncTask. The task smooths the per-frame gains, normalises them against a 256-bin
 * histogram and turns them into pixel heights at two samples per frame. onDraw then builds two
 * paths from the current offset into those heights. resume drives that offset through a
 * ValueAnimator, and the loading flag and the update* fields hold one pending request while a load
 * runs.
 */
package com.velsatra.bard.ui.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Config;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Drawing uses measuredWidth and measuredHeight, which are fixed in the constructor from Config
 * and resources, while the baseline rectangle spans getMeasuredWidth().
 */
public class WaveformView extends View {

    // Colors
    private Paint upperPaint;
    private Paint lowerPaint;
    private Paint gridPaint;

    // Waveform paths
    private Path upperPath;
    private Path lowerPath;

    /**
     * Index into mHeightsAtThisZoomLevel that sits at the horizontal centre of the view; it is
     * written by the animator or by setOffset.
     */
    private float offset;
    private float position;
    private float width;
    private float currentValue;
    private float currentUIValue;
    /**
     * scale is the number of pixels per data sample horizontally; noiseScale multiplies the small
     * padding added to every bar.
     */
    private float scale;
    private float noiseScale;
    private float minUiValue;

    private CheapSoundFile mSoundFile;
    /**
     * Normalised heights in 0..1, two entries per frame, built by the loading task.
     */
    private double[] mValuesByZoomLevel;
    /**
     * The same values converted to pixels (value times halfHeight, at least 1); onDraw reads only
     * this array.
     */
    private int[] mHeightsAtThisZoomLevel;
    private int lengthOfData;
    private float measuredWidth;
    private float measuredHeight;
    private float halfWidth;
    private float halfHeight;
    private int currentSongId;
    /**
     * The update* fields hold the single queued request, and -1 in updateId means none is queued;
     * a newer request made during a load overwrites an older queued one.
     */
    private int updateId = -1;
    private int updateLength = -1;
    private boolean loading = false;
    private boolean mInitialized;
    private CheapSoundFile updateSoundFile = null;
    private boolean firstOffsetGave = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replays the queued request on the main thread once the running load has finished.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            setSoundFile(updateSoundFile, updateId, updateLength);
        }
    };
    /**
     * Song duration in milliseconds, used as the animator's end value and to turn the animated
     * value into a fraction.
     */
    private int length;
    private ValueAnimator waveformAnimator;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Init timeline
        upperPaint = new Paint();
        upperPaint.setAntiAlias(true);
        upperPaint.setStyle(Paint.Style.FILL);
        upperPaint.setColor(context.getResources().getColor(R.color.clouds));
        upperPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));

        // Init grid
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(context.getResources().getColor(R.color.white));

        // Init waveform paths
        upperPath = new Path();
        upperPath.setFillType(Path.FillType.EVEN_ODD);
        lowerPath = new Path();
        lowerPath.setFillType(Path.FillType.EVEN_ODD);

        // Init waveform paint
        lowerPaint = new Paint();
        lowerPaint.setAntiAlias(true);
        lowerPaint.setStyle(Paint.Style.FILL);
        lowerPaint.setColor(context.getResources().getColor(R.color.clouds));
        lowerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));

        // Waveform values
        scale = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        noiseScale = 1;

        // Init cheap sound file
        mSoundFile = null;
        mValuesByZoomLevel = null;

        // Values
        minUiValue = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        // Width comes from Config, not from layout, so halfWidth is the centre column for the path
        // maths.
        measuredWidth = Config.PX_WIDTH;
        measuredHeight = getResources().getDimensionPixelSize(R.dimen.equalizer_waveform_height);
        halfWidth = measuredWidth / 2;
        halfHeight = measuredHeight / 2;

        // Release
        release();
    }

    /**
     * Songs longer than 15 minutes (900000 ms) or a null file return early, leaving the current
     * waveform and its flags unchanged.
     */
    public void setSoundFile(CheapSoundFile soundFile, int songId, int songLength) {
        // Don't load if song too long
        if (soundFile == null || songLength > 15 * 60 * 1000)
            return;
        // Cleared first so that onDraw shows only the baseline until the new heights are ready.
        mInitialized = false;
        // While a load runs, the request is only stored; onPostExecute picks it up later through
        // reloadOnMainThread.
        if (loading) {
            updateId = songId;
            this.updateSoundFile = soundFile;
            updateLength = songLength;
        } else {
            loading = true;
            // A queued request takes priority over the arguments and is consumed here. The
            // runnable passes those same fields, so both paths load the same file.
            if (updateId != -1) {
                mSoundFile = updateSoundFile;

                currentSongId = updateId;
                this.length = updateLength;

                updateSoundFile = null;
                updateId = -1;
                updateLength = -1;
            } else {
                mSoundFile = soundFile;
                currentSongId = songId;
                this.length = songLength;
            }
            // The task reads mSoundFile and writes the height arrays off the main thread.
            new WaveformLoadingTask().execute();
        }
    }

    /**
     * Turns mSoundFile's frame gains into mHeightsAtThisZoomLevel and reports success as a
     * Boolean.
     */
    class WaveformLoadingTask extends AsyncTask<Void, Void, Boolean> {


        public WaveformLoadingTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            synchronized (this) {
                boolean result = true;
                try {
                    // Waveform variables
                    int numFrames;
                    int[] frameGains;
                    double[] smoothedGains;
                    double[] heights;
                    double maxGain, minGain;
                    int smoothedGain;
                    double value;
                    double range;
                    double scaleFactor;
                    int sum;
                    int[] gainHist;

                    // First, get the frame gains array
                    numFrames = mSoundFile.getNumFrames();
                    frameGains = mSoundFile.getFrameGains();
                    smoothedGains = new double[numFrames];
                    if (numFrames == 1) {
                        smoothedGains[0] = frameGains[0];
                    } else if (numFrames == 2) {
                        smoothedGains[0] = frameGains[0];
                        smoothedGains[1] = frameGains[1];
                    } else if (numFrames > 2) {
                        smoothedGains[0] =
                                (frameGains[0] / 3.0 +
                                        frameGains[1] / 3.0);
                        for (int i = 1; i < numFrames - 1; i++) {
                            smoothedGains[i] =
                                    (frameGains[i - 1] / 3.0 +
                                            frameGains[i] / 3.0 +
                                            frameGains[i + 1] / 3.0);
                        }
                        smoothedGains[numFrames - 1] =
                                (frameGains[numFrames - 2] / 3.0 +
                                        frameGains[numFrames - 1] / 3.0);
                    }

                    // Compute maximum gain
                    maxGain = 1.0;
                    for (int i = 0; i < numFrames; i++) {
                        if (smoothedGains[i] > maxGain) {
                            maxGain = smoothedGains[i];
                        }
                    }
                    scaleFactor = 1.0;
                    if (maxGain > 255.0) {
                        scaleFactor = 255 / maxGain;
                    }

                    // Build histogram of 256 bins and figure out the new scaled max
                    maxGain = 0;
                    gainHist = new int[256];
                    for (int i = 0; i < numFrames; i++) {
                        smoothedGain = (int) (smoothedGains[i] * scaleFactor);
                        if (smoothedGain < 0)
                            smoothedGain = 0;
                        if (smoothedGain > 255)
                            smoothedGain = 255;

                        if (smoothedGain > maxGain)
                            maxGain = smoothedGain;

                        gainHist[smoothedGain]++;
                    }

                    // Re-calibrate the min to be 5%
                    minGain = 0;
                    sum = 0;
                    while (minGain < 255 && sum < numFrames / 20) {
                        sum += gainHist[(int) minGain];
                        minGain++;
                    }

                    // Re-calibrate the max to be 99%
                    sum = 0;
                    while (maxGain > 2 && sum < numFrames / 100) {
                        sum += gainHist[(int) maxGain];
                        maxGain--;
                    }

                    // Compute the heights
                    heights = new double[numFrames];
                    range = maxGain - minGain;
                    for (int i = 0; i < numFrames; i++) {
                        value = (smoothedGains[i] * scaleFactor - minGain) / range;
                        if (value < 0.0)
                            value = 0.0;
                        if (value > 1.0)
                            value = 1.0;
                        heights[i] = value;
                    }

                    // Even entries are the midpoint of the previous and current heights, and odd
                    // entries are the height itself; the first pair uses half of the first height.
                    // For example, heights 0.2 and 0.6 give 0.1, 0.2, 0.4, 0.6.
                    mValuesByZoomLevel = new double[numFrames * 2];
                    // Level 0 is doubled, with interpolated values
                    if (numFrames > 0) {
                        mValuesByZoomLevel[0] = 0.5 * heights[0];
                        mValuesByZoomLevel[1] = heights[0];
                    }
                    for (int i = 1; i < numFrames; i++) {
                        mValuesByZoomLevel[2 * i] =
                                Math.min(1.0, 0.5 * (heights[i - 1] + heights[i]));
                        mValuesByZoomLevel[2 * i + 1] = Math.min(1.0, heights[i]);
                    }

                    mHeightsAtThisZoomLevel = new int[numFrames * 2];
                    double v;
                    for (int i = 0; i < numFrames * 2; i++) {
                        v = mValuesByZoomLevel[i];
                        mHeightsAtThisZoomLevel[i] =
                                (int) Math.max(v * halfHeight, 1);
                    }
                    lengthOfData = mHeightsAtThisZoomLevel.length;

                    // Set only after the arrays are filled; onDraw draws the waveform only while
                    // this is true.
                    mInitialized = true;

                } catch (Exception e) {
                    result = false;
                }

                return result;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (updateId != -1) {
                    // Allow the pending request to start a new load
                    loading = false;
                    reloadOnMainThread();
                } else {
                    loading = false;
                    handler.post(postInvalidateRunnable);
                }
            } else {
                release();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onPostExecute(false);
        }
    }

    private Runnable postInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Resets offset to 0, so the next resume animates from the start, and stops any running
     * animator.
     */
    public void release() {
        mInitialized = false;
        mHeightsAtThisZoomLevel = null;
        loading = false;
        currentSongId = -1;
        mSoundFile = null;
        offset = 0;
        firstOffsetGave = false;
        if (waveformAnimator != null && waveformAnimator.isRunning()) {
            waveformAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw baseline
        canvas.drawRect(0, halfHeight - minUiValue,
                getMeasuredWidth(), halfHeight + minUiValue, upperPaint);

        // Draw waveform
        if (mSoundFile != null) {
            if (isInitialized()) {
                drawWaveform(canvas);
            }
        }
    }

    /**
     * Draws the samples from offset - halfWidth/scale to offset + halfWidth/scale at most, one
     * column per sample. For example, with 1000 samples, offset 100, measuredWidth 400 and scale
     * 4, width is 50 + 50 = 100 and the indices run from 50 to 150 across x 0..400. With offset
     * 980, width is 20 + 50 = 70.
     */
    private void drawWaveform(Canvas canvas) {

        // Limit properly offset, width and start position
        width = mHeightsAtThisZoomLevel.length - offset;
        if (offset < 0) {
            offset = 0;
            width = measuredWidth / scale;
        } else if (offset > mHeightsAtThisZoomLevel.length - measuredWidth / scale) {
            width = mHeightsAtThisZoomLevel.length - offset;
        }
        if (width > halfWidth / scale) {
            width = halfWidth / scale;
        }
        width += halfWidth / scale;
        position = 0;

        // Build paths
        upperPath.reset();
        lowerPath.reset();

        upperPath.moveTo(position, halfHeight);
        lowerPath.moveTo(position, halfHeight);
        while (position <= width) {
            // Columns left of the data clamp to index 0 and columns past the end clamp to the last
            // index, so the area before the song start stays flat.
            currentValue = Math.min(Math.max(offset + position - (halfWidth / scale), 0), mHeightsAtThisZoomLevel.length - 1);
            // Index 0 draws only minUiValue; other indices add half of minUiValue times noiseScale
            // to the pixel height.
            currentUIValue = currentValue == 0 ? minUiValue : (float) mHeightsAtThisZoomLevel[(int) currentValue] + minUiValue * noiseScale * 0.5f;
            // Each path takes half of currentUIValue on its own side of halfHeight (upperPath
            // toward larger y), so the two shapes together are currentUIValue thick.
            upperPath.lineTo(position * scale, halfHeight + currentUIValue * 0.5f);
            lowerPath.lineTo(position * scale, halfHeight - currentUIValue * 0.5f);
            position++;
        }

        // Close paths
        upperPath.lineTo(position * scale, halfHeight);
        lowerPath.lineTo(position * scale, halfHeight);
        upperPath.close();
        lowerPath.close();

        canvas.drawPath(upperPath, upperPaint);
        canvas.drawPath(lowerPath, lowerPaint);
    }

    public void play() {
        resume();
    }

    /**
     * Animates an integer linearly from (int) offset to length over length - offset milliseconds,
     * so the value rises by one per millisecond; the guard stops a second animator from starting
     * while one runs.
     */
    public void resume() {

        // If already playing, do nothing
        if (waveformAnimator == null || !waveformAnimator.isRunning()) {
            // Start from previous position
            waveformAnimator = ValueAnimator.ofInt((int) offset, length);
            waveformAnimator.setDuration(length - (int) offset);
            waveformAnimator.setInterpolator(new LinearInterpolator());
            waveformAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                float songPercent;
                float waveformPercent;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Maps the value to a data index: with length 200000, lengthOfData 8000 and a
                    // value of 50000, the fraction is 0.25 and the offset is 2000.
                    songPercent = 1.0f / (float) WaveformView.this.length;
                    songPercent *= ((Integer) animation.getAnimatedValue()).intValue();
                    waveformPercent = (float) WaveformView.this.lengthOfData * songPercent;
                    WaveformView.this.setOffset(waveformPercent);
                    WaveformView.this.invalidate();
                }
            });
            waveformAnimator.start();
        }
    }

    /**
     * Cancelling leaves offset at its last value, so resume continues from there.
     */
    public void pause() {
        firstOffsetGave = false;
        if (waveformAnimator != null && waveformAnimator.isRunning()) {
            waveformAnimator.cancel();
        }
    }

    public void onWaveformToggledOn() {
    }

    /**
     * Clears the loaded data and redraws, leaving only the baseline.
     */
    public void onWaveformToggledOff() {
        release();
        invalidate();
    }

    /**
     * Redraws at once, because noiseScale changes only the bar padding in drawWaveform.
     */
    public void setNoiseScale(float noiseScale) {
        this.noiseScale = noiseScale;
        invalidate();
    }

    public int getCurrentSongId() {
        return currentSongId;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getOffset() {
        return offset;
    }

    public void setFirstOffsetGave(boolean firstOffsetGave) {
        this.firstOffsetGave = firstOffsetGave;
    }

    public boolean isFirstOffsetGave() {
        return firstOffsetGave;
    }

    /**
     * Posts to the main-looper handler, so the queued request is replayed after onPostExecute
     * returns.
     */
    private void reloadOnMainThread() {
        handler.post(runnable);
    }

    public boolean isLoading() {
        return loading;
    }
}
