package com.velsatra.bard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout: children are placed left to right and wrap onto a new row when the width runs out.
 * The height wraps the rows.
 */
public class TagLayout extends ViewGroup {

    private int horizontalSpacing;
    private int verticalSpacing;
    private int contentWidth;

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        requestLayout();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = placeChildren(width, false);
        setMeasuredDimension(resolveSize(this.contentWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren(right - left, true);
    }

    /**
     * Walks the rows for the given width, laying the children out when layout is true. Returns the
     * total height and leaves the widest row's right edge in contentWidth.
     */
    private int placeChildren(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int right = x;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if(x > getPaddingLeft() && x + childWidth > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + this.verticalSpacing;
                rowHeight = 0;
            }
            if(layout) {
                child.layout(x, y, x + childWidth, y + childHeight);
            }
            right = Math.max(right, x + childWidth);
            rowHeight = Math.max(rowHeight, childHeight);
            x += childWidth + this.horizontalSpacing;
        }
        this.contentWidth = right + getPaddingRight();
        return y + rowHeight + getPaddingBottom();
    }
}
