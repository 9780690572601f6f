/*
 * Fixes the record-class title and description blurbs and exposes the switch state as a boolean;
 * the one-argument constructor passes null attributes for views built in code.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.util.AttributeSet;

import com.ef.evc2015.blurb.BlurbEnum;

/**
 * Group-lesson option "record the class".
 */
public class RecordClassOptionView extends ClassOptionView {

    public RecordClassOptionView(Context context) {
        this(context, null);
    }

    public RecordClassOptionView(Context context, AttributeSet attrs) {
        super(context, attrs, BlurbEnum.GL_RECORD_CLASS_OPTION_TITLE, BlurbEnum.GL_RECORD_CLASS_OPTION_DESC);
    }

    public void setRecordOn(boolean on) {
        optionSwitch.setChecked(on);
    }

    public boolean isRecordOn() {
        return optionSwitch.isChecked();
    }
}
