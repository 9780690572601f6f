/*
 * Text view that, when inflated from XML, reads a blurbName attribute naming a BlurbEnum constant
 * and shows that blurb's text from TextProvider; a bad or missing name is logged and the view
 * keeps whatever text it had.
 */
package com.ef.evc.classroom.localization;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.ef.evc.classroom.R;

public class LocalizedTextView extends AppCompatTextView {

    private static final String TAG = LocalizedTextView.class.getSimpleName();

    public LocalizedTextView(Context context) {
        super(context);
    }

    public LocalizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextView);
        String blurbName = typedArray.getString(R.styleable.LocalizedTextView_blurbTextView_blurbName);
        // Recycled right after reading, since the name is already copied into a String.
        typedArray.recycle();

        try {
            BlurbEnum blurbEnum = BlurbEnum.valueOf(blurbName);
            this.setText(TextProvider.getInstance().getString(blurbEnum.toString()));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The configured BlurbName is not valid:" + blurbName);
        } catch (NullPointerException e) {
            Log.e(TAG, "The blurbTextView_blurbName is not configured:" + blurbName);
        }

    }

}
