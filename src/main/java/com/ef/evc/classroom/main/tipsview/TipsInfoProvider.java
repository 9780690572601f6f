/*
 * A lazily created singleton that forwards every call to the provider returned by
 * ClassroomContext. That provider is looked up again on each call, so replacing it there takes
 * effect on the next tip request.
 */
package com.ef.evc.classroom.main.tipsview;

import android.content.Context;
import android.graphics.Typeface;

import com.ef.evc.classroom.ClassroomContext;

public class TipsInfoProvider implements ITipsInfoProvider {

    private static TipsInfoProvider instance;

    public static TipsInfoProvider getInstance() {
        if (instance == null) {
            // Checked again under the class lock so that two threads passing the first check
            // together create only one instance.
            synchronized (TipsInfoProvider.class) {
                if (instance == null) {
                    instance = new TipsInfoProvider();
                }
            }
        }

        return instance;
    }

    public static ITipsInfoProvider getProvider() {
        return ClassroomContext.getTipsInfoProvider();
    }

    @Override
    public TipsFrameInfo getFirst() {
        return getProvider().getFirst();
    }

    @Override
    public TipsFrameInfo getNext() {
        return getProvider().getNext();
    }

    @Override
    public Typeface getTextTypeface(Context context) {
        return getProvider().getTextTypeface(context);
    }
}
