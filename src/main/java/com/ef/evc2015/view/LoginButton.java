package com.ef.evc2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.utils.Utils;

/**
 * The sign-in button: shows its label ("Sign in") when idle, a spinner while signing in and a
 * tick once signed in.
 */
public class LoginButton extends FrameLayout {

    public enum LoginState {
        Idle, LoggingIn, LoginSucceed
    }

    private final TextView label;
    private final ProgressBar progress;
    private final TextView tick;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setText(Utils.getBlurbString(BlurbEnum.LOGIN_SIGN_IN));
        progress = new ProgressBar(context);
        tick = new TextView(context);
        tick.setText("\u2713");
        LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(label, centered);
        addView(progress, new LayoutParams(centered));
        addView(tick, new LayoutParams(centered));
        setLoginState(LoginState.Idle);
    }

    public void setLoginState(LoginState state) {
        label.setVisibility(state == LoginState.Idle ? VISIBLE : INVISIBLE);
        progress.setVisibility(state == LoginState.LoggingIn ? VISIBLE : GONE);
        tick.setVisibility(state == LoginState.LoginSucceed ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // the label greys out with the button
        label.setEnabled(enabled);
    }
}
