/*
 * Draws a smooth stroke through a row of band values, running between fixed anchors at mid height
 * on the left and right edges. setValues and setValue store the values clamped to the given range,
 * clear the cached points, report an averaged scale to the listener and post a redraw on the main
 * looper. onDraw reads the view size the first time it needs it. drawWave then turns each band
 * into a point, gives the inner points curve offsets and joins all points with cubic segments. The
 * path is rebuilt only after points is set back to null, and nothing is drawn until setValues has
 * run.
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
import android.view.View;

import com.velsatra.bard.R;

import java.util.ArrayList;

public class PresetView extends View {

    /**
     * Band values, each kept between minimumBandValue and maximumBandValue by both setters; null
     * until setValues runs.
     */
    private int[] bands;
    private int numberOfBands;
    private int minimumBandValue;
    private int maximumBandValue;
    private int bandIndex;
    /**
     * -1 means not measured yet. onDraw reads the measured size once and keeps it for later draws;
     * setValues clears the width.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private int halfWidth;
    private int halfHeight;
    private int stepWidth;
    private float stepHeight;
    /**
     * Set by setValues and cleared by release; onDraw draws nothing while it is false.
     */
    private boolean initialized = false;
    /**
     * Scratch results of calculateUiPercent, read by drawWave right after each call.
     */
    private float valuePercent;
    private float uiPercent;
    private Path path;
    private Paint paint;
    /**
     * Receives the value from calculateScale after each change of band values; may be null.
     */
    private OnWaveformScaleListener waveformScaleListener;

    public void setOnWaveformScaleListener(OnWaveformScaleListener waveformScaleListener) {
        this.waveformScaleListener = waveformScaleListener;
    }

    public interface OnWaveformScaleListener {
        void scaleChanged(float scale);
    }

    public PresetView(Context context) {
        this(context, null);
    }

    public PresetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Puts the fields in their unmeasured, undrawn state before the paint and path are made.
        release();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.clouds));
        paint.setPathEffect(
                new CornerPathEffect(
                        getResources().getDimensionPixelSize(R.dimen.default_margin)
                )
        );
        // The same dimension sets the stroke width and the corner radius. calculateUiPercent also
        // uses it as the margin that keeps the curve off the top and bottom edges.
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.default_margin));

        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (initialized) {
            if (measuredWidth == -1) {
                measuredWidth = getMeasuredWidth();
                halfWidth = measuredWidth / 2;
                // Example: width 600 and five bands give stepWidth 100. The bands then sit at x 100
                // to 500, and the end anchor sits at 600.
                stepWidth = measuredWidth / (numberOfBands + 1);
            }

            if (measuredHeight == -1) {
                measuredHeight = getMeasuredHeight();
                halfHeight = measuredHeight / 2;
                stepHeight = measuredHeight / 10;
            }

            drawWave(canvas);
        }
    }

    /**
     * Cached curve points, two anchors plus one per band; null means drawWave must rebuild them
     * and the path before drawing.
     */
    ArrayList<Point> points = null;

    private void drawWave(Canvas canvas) {
        if (points == null) {
            points = new ArrayList<Point>();
            // The start anchor sits on the left edge at half height, so the curve always starts
            // and ends in the middle.
            points.add(points.size(), new Point(0, halfHeight));

            // bandIndex is a field used as the loop counter. Each band sits at x = stepWidth *
            // (index + 1) and at the y that calculateUiPercent leaves in uiPercent, cut to an int.
            for (bandIndex = 0; bandIndex < bands.length; bandIndex++) {
                calculateUiPercent(bandIndex);
                points.add(points.size(), new Point(stepWidth * (bandIndex + 1),
                        (int)uiPercent));
            }

            points.add(points.size(), new Point(measuredWidth, halfHeight));

            path.reset();

            if (points.size() > 1) {
                // Only inner points get offsets, each one fifth of the gap between its two
                // neighbours. For example, neighbours at (100, 50) and (300, 250) give dx 40 and
                // dy 40 by integer division. The two anchors keep 0, so the curve meets them with
                // no pull.
                for (int i = 1; i < points.size() - 1; i++) {
                    Point point = points.get(i);

                    if (i == 0) {
                        Point next = points.get(i + 1);
                        point.dx = ((next.x - point.x) / 5);
                        point.dy = ((next.y - point.y) / 5);
                    }
                    else if (i == points.size() - 1) {
                        Point prev = points.get(i - 1);
                        point.dx = ((point.x - prev.x) / 5);
                        point.dy = ((point.y - prev.y) / 5);
                    }
                    else {
                        Point next = points.get(i + 1);
                        Point prev = points.get(i - 1);
                        point.dx = ((next.x - prev.x) / 5);
                        point.dy = ((next.y - prev.y) / 5);
                    }
                }
            }

            // The first point only moves the pen. Each later point adds a cubic segment whose
            // first control point is the previous point plus its offsets and whose second is the
            // current point minus its own offsets.
            boolean first = true;

            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);

                if (first) {
                    first = false;
                    path.moveTo(point.x, point.y);
                }
                else {
                    Point p = points.get(i - 1);
                    path.cubicTo(p.x + p.dx, p.y + p.dy, point.x - point.dx,
                            point.y - point.dy, point.x, point.y);
                }
            }
        }

        // The cached path is drawn on every call, whether or not it was rebuilt.
        canvas.drawPath(path, paint);
    }

    /**
     * Maps a band value to a y coordinate, with larger values higher since y grows downward.
     * valuePercent is 1 - (value + max) / (max - min): with min -1000, max 1000 and a value of 0
     * it is 1 - 1000 / 2000 = 0.5, and a height of 400 gives uiPercent 200. The result is then
     * held between the margin and the height minus the margin, so a value of 1000 (percent 0) ends
     * at the margin.
     */
    private void calculateUiPercent(int index) {
        valuePercent = 1 - ((float)1 / (float)(maximumBandValue - minimumBandValue) *
                (float)(bands[index] + maximumBandValue));
        uiPercent = (float)measuredHeight * valuePercent;

        if (uiPercent < getResources().getDimensionPixelSize(R.dimen.default_margin)) {
            uiPercent = getResources().getDimensionPixelSize(R.dimen.default_margin);
        }

        if (uiPercent > measuredHeight - getResources().getDimensionPixelSize(R.dimen.default_margin)) {
            uiPercent = measuredHeight - getResources().getDimensionPixelSize(R.dimen.default_margin);
        }
    }

    /**
     * Values are copied into a new int array and clamped; with a range of -1500 to 1500, a value
     * of 2000 is stored as 1500. The band count may change here.
     */
    public void setValues(int minimumBandValue, int maximumBandValue, short ... values) {
        this.minimumBandValue = minimumBandValue;
        this.maximumBandValue = maximumBandValue;
        numberOfBands = values.length;
        bands = new int[numberOfBands];
        // The step width follows the band count, so it is measured again on the next draw.
        measuredWidth = -1;

        for (int i = 0; i < bands.length; i++) {
            bands[i] = values[i];

            if (bands[i] < minimumBandValue) {
                bands[i] = minimumBandValue;
            }

            if (bands[i] > maximumBandValue) {
                bands[i] = maximumBandValue;
            }
        }

        initialized = true;
        // Clearing points makes the next draw rebuild the curve from the new values.
        points = null;
        calculateScale();
        handler.post(runnable);
    }

    /**
     * Changes one band after setValues; bands must already exist, since bands.length is read
     * first. An index outside 0 to count - 1 is ignored, with no redraw and no scale report.
     */
    public void setValue(int band, short value) {
        if (band >= 0 && band <= bands.length - 1) {
            bands[band] = value;

            if (bands[band] < minimumBandValue) {
                bands[band] = minimumBandValue;
            }

            if (bands[band] > maximumBandValue) {
                bands[band] = maximumBandValue;
            }

            points = null;
            calculateScale();
            handler.post(runnable);
        }
    }

    /**
     * Sums (value + 1500) / 3000 over all bands and divides by five whatever the band count. Five
     * bands at 0 each add 0.5, giving 2.5 / 5 = 0.5. Nothing is reported until both the bands and
     * a listener exist.
     */
    public void calculateScale() {
        if (bands != null && waveformScaleListener != null) {
            float average = 0;

            for (int i = 0; i < bands.length; i++) {
                average += 1.f / 3000.f * (bands[i] + 1500);
            }

            average /= 5;

            waveformScaleListener.scaleChanged(average);
        }
    }

    /**
     * The handler is bound to the main looper, and the runnable only asks for a redraw, which
     * onDraw then serves.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    };

    /**
     * Returns the view to its undrawn state: both sizes count as unmeasured and bands is cleared.
     * setValues must run again before anything is drawn or setValue is used.
     */
    public void release() {
        measuredWidth = -1;
        measuredHeight = -1;
        stepWidth = -1;
        initialized = false;
        numberOfBands = -1;
        bands = null;
        minimumBandValue = 1;
        maximumBandValue = -1;
    }

    /**
     * Curve point: x and y give the position, and dx and dy the control offsets that drawWave sets
     * for inner points.
     */
    class Point {
        public Point() {
            this.x = 0;
            this.y = 0;
            this.dx = 0;
            this.dy = 0;
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
            this.dx = 0;
            this.dy = 0;
        }

        public Point(int x, int y, int dx, int dy) {
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
        }

        public int x;
        public int y;
        public int dx;
        public int dy;
    }
}
