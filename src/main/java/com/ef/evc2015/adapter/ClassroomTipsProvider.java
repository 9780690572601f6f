/*
 * Supplies the rotating tips shown by the classroom: four frames, each pairing an icon, a kids
 * background and localized text. The frames are shuffled once per instance and then cycled in that
 * order.
 */
package com.ef.evc2015.adapter;

import android.content.Context;
import android.graphics.Typeface;

import com.ef.evc.classroom.main.tipsview.ITipsInfoProvider;
import com.ef.evc.classroom.main.tipsview.TipsFrameInfo;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;

import java.util.ArrayList;
import java.util.Collections;

public class ClassroomTipsProvider implements ITipsInfoProvider {

    ArrayList<TipsFrameInfo> frames;
    int index;
    /**
     * Fixed at four after construction; it is the modulus that wraps getNext.
     */
    final int frameCount;



    public ClassroomTipsProvider() {
        frames = new ArrayList<>(4);
        // Tip texts are looked up once here, at construction, not each time a frame is shown.
        frames.add(createFrame(R.drawable.tips_wifi, R.drawable.kids_tips_1, BlurbService.getInstance().getString(BlurbEnum.TIPS_WIFI)));
        frames.add(createFrame(R.drawable.tips_headset, R.drawable.kids_tips_2, BlurbService.getInstance().getString(BlurbEnum.TIPS_HEADSET)));
        frames.add(createFrame(R.drawable.tips_moon, R.drawable.kids_tips_3, BlurbService.getInstance().getString(BlurbEnum.TIPS_MOON)));
        frames.add(createFrame(R.drawable.tips_sofa, R.drawable.kids_tips_4, BlurbService.getInstance().getString(BlurbEnum.TIPS_SOFA)));
        Collections.shuffle(frames);
        frameCount = frames.size();
        index = 0;
    }

    /**
     * Returns the frame at the current index, which is 0 only until getNext is first called.
     */
    @Override
    public TipsFrameInfo getFirst() {
        return frames.get(index);
    }

    @Override
    public TipsFrameInfo getNext() {
        // Wraps around: with four frames, index 3 advances to (3 + 1) % 4 = 0, back to the first
        // shuffled frame.
        index = (index + 1) % frameCount;
        return frames.get(index);
    }

    private TipsFrameInfo createFrame(int iconResId, int bgResId, String text) {
        TipsFrameInfo frame = new TipsFrameInfo();
        frame.iconResId = iconResId;
        frame.bgResId = bgResId;
        frame.text = text;
        return frame;
    }

    @Override
    public Typeface getTextTypeface(Context context) {
        return null;
    }
}
