package com.velsatra.bard.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to 8sp, until the text fits its width within its line limit
 * (lines, maxLines or singleLine) and, when its height is fixed, its height. The XML text size is
 * the largest size used. The fit is redone when the text or the available size changes.
 */
public class AutoResizeTextView extends TextView {

    // Not initialised here on purpose: the super constructor sets them through the overrides below.
    private int maxLines;
    private boolean textChanged;

    private float maxTextSize;
    private float minTextSize;
    private int fittedWidth;
    private int fittedHeight;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxTextSize = getTextSize();
        this.minTextSize = 8 * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        this.maxLines = lines;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        this.textChanged = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom()
                : Integer.MAX_VALUE;
        if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0
                && (this.textChanged || width != this.fittedWidth || height != this.fittedHeight)) {
            this.textChanged = false;
            this.fittedWidth = width;
            this.fittedHeight = height;
            fitText(width, height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fitText(int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        float size = this.maxTextSize;
        while(size > this.minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
            if((this.maxLines <= 0 || layout.getLineCount() <= this.maxLines) && layout.getHeight() <= height) {
                break;
            }
            size--;
        }
        if(size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
