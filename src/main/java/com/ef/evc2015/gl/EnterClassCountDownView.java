/*
 * Shows either a countdown to class start or an enter-class area, with a terms-and-conditions line
 * that opens the terms screen when tapped. setSecondsToClassStart picks the state and starts a
 * CountDownTimer that updates hour, minute and second parts until it switches to the enter area.
 * The end time is kept on the elapsed-realtime clock. Detaching cancels the timer, and reattaching
 * restarts it from the time actually left.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.terms.TermConditionsActivity;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.view.TimePartView;

public class EnterClassCountDownView extends RelativeLayout {
    private static final String TAG = EnterClassCountDownView.class.getSimpleName();

    ViewGroup layoutEnterClass;
    TextView tvEnterClass;
    TextView tvTermConditions;
    ViewGroup layoutCountdown;
    TimePartView timePartViewHour;
    TimePartView timePartViewMinute;
    TimePartView timePartViewSecond;

    /**
     * secondsToClassStart is the last value given. countDownEndMillis is the elapsedRealtime at
     * which the countdown ends, and stays zero until a positive countdown has started.
     */
    long secondsToClassStart;
    CountDownTimer countDownTimer;
    long countDownEndMillis;

    public EnterClassCountDownView(Context context) {
        this(context, null);
    }

    public EnterClassCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_gl_enter_class_count_down, this);
        layoutEnterClass = findViewById(R.id.layout_enter_class);
        tvEnterClass = findViewById(R.id.tv_enter_class);
        tvTermConditions = findViewById(R.id.tv_term_conditions);
        layoutCountdown = findViewById(R.id.layout_countdown);
        timePartViewHour = findViewById(R.id.timePartView_hour);
        timePartViewMinute = findViewById(R.id.timePartView_minute);
        timePartViewSecond = findViewById(R.id.timePartView_second);
        timePartViewHour.setLabel("HOUR");
        timePartViewMinute.setLabel("MIN");
        timePartViewSecond.setLabel("SEC");

        setUpTermConditions();
    }

    /**
     * Builds the T&C line by swapping the part of the declaration from the first '***' through the
     * next '***' for the label in the main blue color. Example: in 'I accept ***x*** now' the
     * markers are at 9 and 13, so characters 9 to 15 become the label. If either blurb is empty,
     * nothing is set or made clickable; if the markers are missing, the declaration shows
     * unchanged.
     */
    private void setUpTermConditions() {
        String tcDeclaration = BlurbService.getInstance().getString(BlurbEnum.TC_DECLARATION);
        String tcLabel = BlurbService.getInstance().getString(BlurbEnum.TC_LABEL);
        if (TextUtils.isEmpty(tcDeclaration) || TextUtils.isEmpty(tcLabel)) {
            Logger.e(TAG, "T&C blurbs is empty");
            return;
        }
        SpannableStringBuilder spannableStringWholeBuilder = new SpannableStringBuilder(tcDeclaration);
        SpannableString tcLabelSpan = new SpannableString(tcLabel);
        tcLabelSpan.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue_main)), 0, tcLabel.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int tcLabelPosStart = tcDeclaration.indexOf("***");
        // The second search starts after the first marker, so the same '***' is not found twice.
        int tcLabelPosEnd = tcDeclaration.indexOf("***", tcLabelPosStart + 3);
        if (tcLabelPosStart >= 0 && tcLabelPosEnd > tcLabelPosStart) {
            spannableStringWholeBuilder.replace(tcLabelPosStart, tcLabelPosEnd + 3, tcLabelSpan);
        }
        tvTermConditions.setText(spannableStringWholeBuilder.subSequence(0, spannableStringWholeBuilder.length()));
        tvTermConditions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), TermConditionsActivity.class));
            }
        });
    }

    /**
     * Any running timer is cancelled first so two timers never drive the same views; zero or a
     * negative value means the class has started.
     */
    public void setSecondsToClassStart(long secondsToClassStart) {
        this.secondsToClassStart = secondsToClassStart;
        cancelCountDown();
        if (secondsToClassStart <= 0) {
            layoutEnterClass.setVisibility(VISIBLE);
            layoutCountdown.setVisibility(GONE);
        } else {
            layoutEnterClass.setVisibility(GONE);
            layoutCountdown.setVisibility(VISIBLE);
            startCountDown();
        }
    }

    private void startCountDown() {
        if (secondsToClassStart > 0) {
            // The end time is recorded before the timer starts so that onAttachedToWindow can
            // later work out the seconds remaining.
            long timeCount = secondsToClassStart * 1000;
            countDownEndMillis = SystemClock.elapsedRealtime() + timeCount;
            // A 500 ms interval gives two ticks for each second of display.
            countDownTimer = new CountDownTimer(timeCount, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time by integer division. Example: 3725400 ms gives
                    // 3725 s, hence 1 hour with 125 s left, then 2 minutes and 5 seconds. Any
                    // fraction of a second is dropped.
                    long totalSeconds = millisUntilFinished / 1000;
                    int hour = (int) (totalSeconds / 60 / 60);
                    long remainingSeconds = totalSeconds - hour * 60 * 60;
                    int minute = (int) (remainingSeconds / 60);
                    remainingSeconds -= minute * 60;
                    timePartViewHour.setTime(hour);
                    timePartViewMinute.setTime(minute);
                    timePartViewSecond.setTime((int) remainingSeconds);
                }

                @Override
                public void onFinish() {
                    layoutEnterClass.setVisibility(VISIBLE);
                    layoutCountdown.setVisibility(GONE);
                }
            }.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when a countdown had begun and its timer was cleared, as
        // onDetachedFromWindow does. If the end time has already passed, the value is zero or
        // negative and the enter area shows.
        if (countDownTimer == null && countDownEndMillis > 0) {
            setSecondsToClassStart((countDownEndMillis - SystemClock.elapsedRealtime()) / 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelCountDown();
        super.onDetachedFromWindow();
    }

    /**
     * Nulling the field is what lets onAttachedToWindow detect a cancelled countdown.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setEnterClassOnClickListener(OnClickListener onClickListener) {
        layoutEnterClass.setOnClickListener(onClickListener);
    }

    /**
     * A disabled view does not respond to clicks, so without an EVC class the enter listener is
     * not triggered.
     */
    public void setHasEvcClass(boolean hasEvcClass) {
        layoutEnterClass.setEnabled(hasEvcClass);
        tvEnterClass.setEnabled(hasEvcClass);
    }
}
