/*
 * Builds an in-place alert banner rather than a window: the layout is inflated without being
 * attached, the setters fill it and return this for chaining, and show and hide add it to or
 * remove it from the given parent. The right button stays hidden until setRightButton is called.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc2015.R;

public class EvcAlertView {

    private View rootView;
    private ViewGroup parentGroup;

    private ImageView iconView;
    private TextView leftButtonView;
    private TextView rightButtonView;
    private TextView msgView;

    public static EvcAlertView create(Context context, ViewGroup parent) {
        // Passing false keeps the view detached until show().
        View v = LayoutInflater.from(context).inflate(R.layout.view_evc_alert, parent, false);

        return new EvcAlertView(v, parent);
    }

    private EvcAlertView(View v, ViewGroup parent) {
        parentGroup = parent;
        rootView = v;

        iconView = (ImageView) v.findViewById(R.id.img_alert_icon);
        msgView = (TextView) v.findViewById(R.id.tv_alert_msg);
        leftButtonView = (TextView) v.findViewById(R.id.tv_alert_left_button);
        rightButtonView = (TextView) v.findViewById(R.id.tv_alert_right_button);

        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        rightButtonView.setVisibility(View.INVISIBLE);
    }

    public EvcAlertView setIcon(int iconResId) {
        iconView.setImageResource(iconResId);

        return this;
    }

    public EvcAlertView setMessage(String msg) {
        msgView.setText(msg);

        return this;
    }

    public EvcAlertView setLeftButton(String text, View.OnClickListener listener) {
        leftButtonView.setText(text);
        leftButtonView.setOnClickListener(listener);

        return this;
    }

    public EvcAlertView setRightButton(String text, View.OnClickListener listener) {
        rightButtonView.setVisibility(View.VISIBLE);
        rightButtonView.setText(text);
        rightButtonView.setOnClickListener(listener);

        return this;
    }

    /**
     * Call only while the banner is hidden. ViewGroup.addView throws IllegalStateException for a
     * view that already has a parent.
     */
    public void show() {
        parentGroup.addView(rootView);
    }

    /**
     * Removing a view that is not attached changes nothing, so hide is harmless if repeated.
     */
    public void hide() {
        parentGroup.removeView(rootView);
    }

}
