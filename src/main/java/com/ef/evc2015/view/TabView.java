/*
 * A blurb text view that draws a filled bar along its bottom edge while it is selected. The bar's
 * height and colour come from TabView attributes, falling back to 3 dp and the blue_main colour,
 * and are read once into a Paint in the constructor.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ef.evc2015.R;
import com.ef.evc2015.utils.Utils;

public class TabView extends BlurbTextView{

    private static int defaultIndicatorHeight = 3;
    private static int defaultIndicatorColor = R.color.blue_main;

    private int indicatorHeight;
    private int indicatorColor;
    private Paint paint;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabView);
        // Read with getInt, so an XML value is taken as a plain pixel count. The default is 3
        // passed through Utils.dpToPixels.
        indicatorHeight = a.getInt(R.styleable.TabView_indicatorHeight,
                Utils.dpToPixels(context, defaultIndicatorHeight));
        indicatorColor = a.getColor(R.styleable.TabView_indicatorColor, getResources().getColor(defaultIndicatorColor));
        a.recycle();

        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // The bar spans the full width, and its top edge is indicatorHeight above the view's
            // height.
            canvas.drawRect(0, getHeight() - indicatorHeight, getWidth(), getBottom(), paint);
        }
    }

}
