/*
 * Shows one of four mutually exclusive class notices, chosen through setType: a bilingual switch,
 * a no-bilingual-class message, an only-bilingual notice or an Adobe-class notice. The host screen
 * can set, read and observe the switch state. The schedule tip text is built from a blurb plus the
 * given schedule.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;

public class BilingualAndAdobeInfoView extends RelativeLayout {

    Switch switchBilingual;
    ViewGroup layoutBilingualSwitch;
    ViewGroup layoutNoBilingualClass;
    TextView tvBilingualScheduleTips;
    TextView tvOnlyBilingualClass;
    TextView tvIsAdobeClass;

    public enum Type {
        SwitchBilingual,
        NoBilingual,
        OnlyBilingual,
        AdobeOnly,
    }

    public BilingualAndAdobeInfoView(Context context) {
        super(context);
    }

    public BilingualAndAdobeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The views are looked up right after inflating, and setType then starts with the switch
        // panel showing.
        inflate(context, R.layout.view_gl_bilingual_info, this);
        layoutBilingualSwitch = findViewById(R.id.layout_bilingual_switch);
        switchBilingual = findViewById(R.id.switch_bilingual);
        layoutNoBilingualClass = findViewById(R.id.layout_no_bilingual_class);
        tvBilingualScheduleTips = findViewById(R.id.tv_bilingual_schedule_tips);
        tvOnlyBilingualClass = findViewById(R.id.tv_only_bilingual_class);
        tvIsAdobeClass = findViewById(R.id.tv_is_adobe_class);
        setType(Type.SwitchBilingual);
    }

    /**
     * Each of the four panels is visible only for its own type and gone otherwise, so exactly one
     * of them shows after each call.
     */
    public void setType(Type type) {
        layoutBilingualSwitch.setVisibility(type == Type.SwitchBilingual ? VISIBLE : GONE);
        layoutNoBilingualClass.setVisibility(type == Type.NoBilingual ? VISIBLE : GONE);
        tvOnlyBilingualClass.setVisibility(type == Type.OnlyBilingual ? VISIBLE : GONE);
        tvIsAdobeClass.setVisibility(type == Type.AdobeOnly ? VISIBLE : GONE);
    }

    /**
     * setChecked notifies the listener registered through setOnBilingualSwitchChangedListener when
     * the state actually changes, so changes made from code also reach it.
     */
    public void setBilingualSwitch(boolean isOpen) {
        switchBilingual.setChecked(isOpen);
    }

    public boolean isBilingualSwitchOn() {
        return switchBilingual.isChecked();
    }

    /**
     * A missing blurb becomes empty, and the text then starts with the line break. Example: blurb
     * 'No classes' and schedule 'Mon 9:00' give 'No classes' and 'Mon 9:00' on two lines.
     */
    public void setBilingualScheduleTips(String schedule) {
        String desc = BlurbService.getInstance().getString(BlurbEnum.GL_NO_BILINGUAL_CLASSES_DESC);
        if (desc == null) {
            desc = "";
        }
        desc += ("\n" + schedule);
        tvBilingualScheduleTips.setText(desc);
    }

    public void setOnBilingualSwitchChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchBilingual.setOnCheckedChangeListener(listener);
    }
}
