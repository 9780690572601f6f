/*
 * A text view whose text comes from a named blurb. The first attribute of its BlurbTextView
 * styleable names a BlurbEnum constant, and BlurbService supplies the text for it.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;

public class BlurbTextView extends android.support.v7.widget.AppCompatTextView {

    private static final String TAG = BlurbTextView.class.getSimpleName();

    public BlurbTextView(Context context) {
        super(context);
    }

    /**
     * With the attribute missing, getString gives null and valueOf throws NullPointerException. An
     * unknown name throws IllegalArgumentException. Both are only logged, so the view keeps any
     * text set in XML.
     */
    public BlurbTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlurbTextView);
        String blurbName = a.getString(0);
        a.recycle();

        try {
            BlurbEnum blurbEnum = BlurbEnum.valueOf(blurbName);
            setText(BlurbService.getInstance().getString(blurbEnum));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The configured BlurbName is not valid:" + blurbName );
        } catch (NullPointerException e){
            Log.e(TAG, "The blurbTextView_blurbName is not configured:" + blurbName );
        }
    }
}
