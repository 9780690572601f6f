package com.ef.evc2015.gl;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.utils.Utils;

/**
 * Group-lesson option "teacher video on": title, description and a switch.
 */
public class VideoClassOptionView extends LinearLayout {

    private final SwitchCompat videoSwitch;

    public VideoClassOptionView(Context context) {
        this(context, null);
    }

    public VideoClassOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(Utils.getBlurbString(BlurbEnum.GL_VIDEO_CLASS_OPTION_TITLE));
        TextView desc = new TextView(context);
        desc.setText(Utils.getBlurbString(BlurbEnum.GL_VIDEO_CLASS_OPTION_DESC));
        texts.addView(title);
        texts.addView(desc);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        videoSwitch = new SwitchCompat(context);
        addView(videoSwitch);
    }

    public void setVideoOn(boolean on) {
        videoSwitch.setChecked(on);
    }

    public boolean isVideoOn() {
        return videoSwitch.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        videoSwitch.setEnabled(enabled);
    }
}
