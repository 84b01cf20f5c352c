/*
 * Draws one filled play triangle pointing right, with the same sizing and corner rounding as the
 * play/pause morph icon. Setup that depends on the measured size (corner radius, Paint, Path,
 * triangle height) happens on the first onDraw. setColor only records a pending color, which the
 * next draw applies.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velsatra.bard.R;

public class PlayTriangle extends View {

    float size, triangleHeight;
    float internalPadding;

    boolean initialized;
    Integer color;

    Paint paint;
    Path path;
    float cornerValue;

    public PlayTriangle(Context context) {
        this(context, null);
    }

    public PlayTriangle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayTriangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white default is set in this block before the pending color is applied below, so a
        // color passed to setColor before the first draw still takes effect.
        if (!initialized) {
            initialized = true;

            internalPadding = getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
            cornerValue = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() -
                    internalPadding - internalPadding) / 6.0f;

            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(getContext().getResources().getColor(R.color.white));
            paint.setPathEffect(new CornerPathEffect(cornerValue));
            paint.setStrokeWidth(cornerValue);
            paint.setAntiAlias(true);
            path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);

            size = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() -
                    internalPadding - internalPadding;
            // Equilateral height for a triangle whose altitude is the content width; for example,
            // 2 * 92 / √3 ≈ 106.2.
            triangleHeight = 2 * size / (float) Math.sqrt(3);

            postInvalidate();
        }
        // null means no color is pending. A color from setColor is applied on the next draw, then
        // the marker is reset.
        if (color != null) {
            paint.setColor(color);
            color = null;
        }
        path.reset();
        // The path runs from the tip at the right content edge to the bottom-left corner, then the
        // top-left corner, and back to the tip.
        path.moveTo(getMeasuredWidth() - getPaddingRight() - internalPadding, getMeasuredHeight() / 2.0f);
        path.lineTo(getPaddingLeft() + internalPadding, getMeasuredHeight() / 2 + triangleHeight / 2.0f);
        path.lineTo(getPaddingLeft() + internalPadding, getMeasuredHeight() / 2  - triangleHeight / 2.0f);
        path.lineTo(getMeasuredWidth() - getPaddingRight() - internalPadding, getMeasuredHeight() / 2.0f);
        path.close();
        canvas.drawPath(path, paint);
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }
}
