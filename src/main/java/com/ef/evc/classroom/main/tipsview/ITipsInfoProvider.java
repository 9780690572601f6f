/*
 * Contract for a tip source, read with getFirst and then repeated getNext calls, plus the typeface
 * for tip text.
 */
package com.ef.evc.classroom.main.tipsview;

import android.content.Context;
import android.graphics.Typeface;

public interface ITipsInfoProvider {

    public TipsFrameInfo getFirst();

    public TipsFrameInfo getNext();

    public Typeface getTextTypeface(Context context);
}
