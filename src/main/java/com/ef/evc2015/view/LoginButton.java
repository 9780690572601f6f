package com.ef.evc2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The sign-in button: shows its own content (the label laid out inside it) when idle, a spinner
 * while signing in and a tick once signed in.
 */
public class LoginButton extends FrameLayout {

    public enum LoginState {
        Idle, LoggingIn, LoginSucceed
    }

    private final ProgressBar progress;
    private final TextView tick;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        tick = new TextView(context);
        tick.setText("\u2713");
        tick.setGravity(Gravity.CENTER);
        LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(progress, centered);
        addView(tick, new LayoutParams(centered));
        progress.setVisibility(GONE);
        tick.setVisibility(GONE);
    }

    public void setLoginState(LoginState state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == progress) {
                child.setVisibility(state == LoginState.LoggingIn ? VISIBLE : GONE);
            } else if (child == tick) {
                child.setVisibility(state == LoginState.LoginSucceed ? VISIBLE : GONE);
            } else {
                child.setVisibility(state == LoginState.Idle ? VISIBLE : INVISIBLE);
            }
        }
    }
}
