package com.ef.evc2015.gl;

import android.content.Context;
import android.util.AttributeSet;

import com.ef.evc2015.blurb.BlurbEnum;

/**
 * Group-lesson option "teacher video on".
 */
public class VideoClassOptionView extends ClassOptionView {

    public VideoClassOptionView(Context context) {
        this(context, null);
    }

    public VideoClassOptionView(Context context, AttributeSet attrs) {
        super(context, attrs, BlurbEnum.GL_VIDEO_CLASS_OPTION_TITLE, BlurbEnum.GL_VIDEO_CLASS_OPTION_DESC);
    }

    public void setVideoOn(boolean on) {
        optionSwitch.setChecked(on);
    }

    public boolean isVideoOn() {
        return optionSwitch.isChecked();
    }
}
