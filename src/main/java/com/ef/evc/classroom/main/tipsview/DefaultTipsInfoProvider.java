/*
 * Supplies the tip frames shown by the tips view. It builds four frames, each pairing an icon, a
 * background drawable and localized text, shuffles them once at construction and then cycles
 * through them in that shuffled order. The text is resolved through TextProvider when the provider
 * is built, so an existing instance keeps the strings it was created with.
 */
package com.ef.evc.classroom.main.tipsview;

import android.content.Context;
import android.graphics.Typeface;

import com.ef.evc.classroom.R;
import com.ef.evc.classroom.localization.BlurbEnum;
import com.ef.evc.classroom.localization.TextProvider;

import java.util.ArrayList;
import java.util.Collections;

public class DefaultTipsInfoProvider implements ITipsInfoProvider {
    ArrayList<TipsFrameInfo> tipsFrames;
    final int frameCount;
    int currentIndex;

    public DefaultTipsInfoProvider() {
        tipsFrames = new ArrayList<TipsFrameInfo>(4);

        tipsFrames.add(createFrame(R.drawable.tips_wifi, R.drawable.tips_one, TextProvider.getInstance().getString(BlurbEnum.TIPS_WIFI.toString())));
        tipsFrames.add(createFrame(R.drawable.tips_headset, R.drawable.tips_two, TextProvider.getInstance().getString(BlurbEnum.TIPS_HEADSET.toString())));
        tipsFrames.add(createFrame(R.drawable.tips_moon, R.drawable.tips_three, TextProvider.getInstance().getString(BlurbEnum.TIPS_MOON.toString())));
        tipsFrames.add(createFrame(R.drawable.tips_sofa, R.drawable.tips_four, TextProvider.getInstance().getString(BlurbEnum.TIPS_SOFA.toString())));

        // Shuffling once gives each instance a random starting frame, but getNext repeats the same
        // order on every cycle.
        Collections.shuffle(tipsFrames);
        frameCount = tipsFrames.size();
        currentIndex = 0;
    }


    @Override
    public TipsFrameInfo getFirst() {
        // Returns the frame at the current position without advancing; this is index 0 only if
        // getNext has not been called yet.
        return tipsFrames.get(currentIndex);
    }

    @Override
    public TipsFrameInfo getNext() {
        // Wraps around: with four frames, index 3 advances to 0.
        currentIndex = (currentIndex + 1) % frameCount;
        return tipsFrames.get(currentIndex);
    }

    @Override
    public Typeface getTextTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Georgia Italic.ttf");
    }

    private TipsFrameInfo createFrame(int iconResId, int bgResId, String text) {
        TipsFrameInfo frame = new TipsFrameInfo();
        frame.iconResId = iconResId;
        frame.bgResId = bgResId;
        frame.text = text;

        return frame;
    }
}
