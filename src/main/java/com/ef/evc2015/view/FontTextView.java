/*
 * A blurb text view whose first FontTextView attribute can pick a bundled font. The blurb lookup
 * in the superclass runs first, then the typeface is applied.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ef.evc2015.R;

public class FontTextView extends BlurbTextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String fontName = a.getString(0);
        a.recycle();

        // With no font attribute the default typeface stays.
        if (fontName == null) {
            return;
        }

        // Only "Georgia Italic" is recognised; any other name keeps the default typeface. The
        // asset is loaded again for each view built.
        switch (fontName) {

            case "Georgia Italic":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Georgia Italic.ttf");
                setTypeface(typeface);
                break;
        }

    }

}
