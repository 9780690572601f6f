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
 * Group-lesson option "record the class": title, description and a switch.
 */
public class RecordClassOptionView extends LinearLayout {

    private final SwitchCompat recordSwitch;

    public RecordClassOptionView(Context context) {
        this(context, null);
    }

    public RecordClassOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(Utils.getBlurbString(BlurbEnum.GL_RECORD_CLASS_OPTION_TITLE));
        TextView desc = new TextView(context);
        desc.setText(Utils.getBlurbString(BlurbEnum.GL_RECORD_CLASS_OPTION_DESC));
        texts.addView(title);
        texts.addView(desc);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        recordSwitch = new SwitchCompat(context);
        addView(recordSwitch);
    }

    public void setRecordOn(boolean on) {
        recordSwitch.setChecked(on);
    }

    public boolean isRecordOn() {
        return recordSwitch.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        recordSwitch.setEnabled(enabled);
    }
}
