/*
 * Flow layout: children are placed left to right and wrap to a new row when the next one would
 * pass the view's width. onMeasure and onLayout apply the same wrap test to each child's measured
 * size plus its own padding, so the rows that are measured match the rows that are laid out. Each
 * row is as tall as its tallest child.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.text.MessageFormat;

public class StackLayout extends ViewGroup {
    static final String TAG = StackLayout.class.getSimpleName();
    public StackLayout(Context context) {
        super(context);
    }

    public StackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        int rowTop = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++){
            View child = this.getChildAt(i);
            int width = child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight();
            int height = child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom();

            // A child that would pass the right edge starts a new row just below the tallest child
            // of the previous row. A child wider than the view still sits alone at x 0.
            boolean rowTooWide = x + width > getMeasuredWidth();
            if(rowTooWide){
                rowTop += rowHeight;
                rowHeight = 0;
                x = 0;
            }
            // The child's padding is added as space outside its measured box, and all positions
            // are relative to this view's top-left corner.
            child.layout(x +child.getPaddingLeft()
                    , rowTop + child.getPaddingTop()
                    , x + child.getPaddingLeft() + child.getMeasuredWidth()
                    , rowTop + child.getPaddingTop() + child.getMeasuredHeight());

            x += width;
            rowHeight = Math.max(rowHeight, height);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first thing we need to do is find out how to measure ourselves.
        // Let's read the measure specs.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Rows wrap against a fixed width, so the parent must give an exact width; any other mode
        // throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalArgumentException("Width mode must be MeasureSpec.EXACTLY");
        }

        int maxWidth = widthSize;

        // starts full so the first child always opens a new row
        int totalWidth = maxWidth;
        int totalHeight = 0;
        int lastHeight = 0;
        int horizontalMax = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        // Children may be as tall as they need; only their width is capped.
        int verticalMax = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(horizontalMax, verticalMax);
            int width = child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight();
            int height = child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom();

            // Example with width 300 and children of 120x40, 120x50 and 120x30: the first
            // overflows the preset total and opens row one; the second fits at 240 and raises the
            // row height to 50; the third overflows at 360 and opens row two. The height is 50 +
            // 30 = 80.
            totalWidth += width;
            boolean rowTooWide = totalWidth > maxWidth;
            if(rowTooWide){
                totalHeight += lastHeight;
                totalWidth = width;
                lastHeight = height;
            }else{
                lastHeight = Math.max(lastHeight, height);
            }
        }
        // The last row is added only here, after the loop; with no children the height is 0.
        int height = totalHeight + lastHeight;
        int measuredWidth = resolveSize(maxWidth, widthMeasureSpec);

        setMeasuredDimension(measuredWidth, height);
        Log.d(TAG,MessageFormat.format("onMeasure, width {0}, height {1}", measuredWidth, height));
    }
}
