/*
 * Builds its row in code: the vertical pair of blurb texts takes all spare width through weight 1
 * with width 0, and the switch sits at the right end at its natural size. Subclasses pass the two
 * blurbs and use optionSwitch.
 */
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
 * A group-lesson option: title, description and a switch.
 */
abstract class ClassOptionView extends LinearLayout {

    protected final SwitchCompat optionSwitch;

    ClassOptionView(Context context, AttributeSet attrs, BlurbEnum titleBlurb, BlurbEnum descBlurb) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(Utils.getBlurbString(titleBlurb));
        TextView desc = new TextView(context);
        desc.setText(Utils.getBlurbString(descBlurb));
        texts.addView(title);
        texts.addView(desc);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        optionSwitch = new SwitchCompat(context);
        addView(optionSwitch);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a LinearLayout does not disable its children, so the switch must be disabled
        // too.
        super.setEnabled(enabled);
        optionSwitch.setEnabled(enabled);
    }
}
