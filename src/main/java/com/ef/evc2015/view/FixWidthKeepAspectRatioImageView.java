/*
 * Sets the view's height from its measured width so the image area keeps a width-to-height ratio
 * of 1.61.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FixWidthKeepAspectRatioImageView extends ImageView {

    private static final float DEFAULT_ASPECT_RATIO = 1.61f;

    public FixWidthKeepAspectRatioImageView(Context context) {
        super(context);
    }

    public FixWidthKeepAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced EXACTLY to width / 1.61, truncated, whatever the parent asked for;
        // for example, 322 px wide gives 200 px tall. The size is read even when the width mode is
        // UNSPECIFIED.
        int heightSpec = View.MeasureSpec.makeMeasureSpec((int)(View.MeasureSpec.getSize(widthMeasureSpec) / DEFAULT_ASPECT_RATIO), View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
