/*
 * Shows an on-screen tips panel with a progress bar until it is dismissed. A main-thread Handler
 * drives two self-rescheduling message chains: a one-second progress tick that slows down as the
 * bar fills, and a five-second tip rotation that swaps two stacked layouts and cross-fades them.
 * show starts both chains. dismiss fills the bar and then hides the view after a delay that keeps
 * it on screen for at least five seconds, and destroy stops everything.
 */
package com.ef.evc.classroom.main.tipsview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ef.evc.classroom.R;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.localization.TextProvider;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.logs.Logger;

import java.util.Date;

public class TipsView {
    private static String TAG = "TipsView";
    private View rootView;
    Context appContext;
    Resources resources;

    TextProvider textProvider;
    TipsInfoProvider tipsProvider;

    TipsFrameInfo currentTip;

    private View firstLayout;
    private View secondLayout;
    ImageView bgImage;
    ImageView iconImage;
    TextView tipText;
    ProgressBar progressBar;
    View enterButton;

    ObjectAnimator alphaAnimator;

    float progress = 0f;
    boolean showing = false;

    /**
     * Wall-clock milliseconds of the last show call; dismiss uses it to enforce the minimum
     * display time.
     */
    long shownAtTime;
    private static final int MSG_UPDATE_PROGRESS = 1001;
    private static final int MSG_UPDATE_TIPS = 1000;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_UPDATE_PROGRESS:

                    // Ticks stop rescheduling once showing is false, which ends the chain.
                    // Progress grows by 0.05 per second up to 0.5 (about 10 s), then by 0.01 up to
                    // 0.75 (about 25 s more), then by 0.0029 until it reaches 1 (about 87 s more),
                    // and is then held at 1.
                    if (showing) {
                        if (progress >= 1.f) progress = 1.f;
                        else if (progress >= 0.75f) progress += 0.0029f;
                        else if (progress >= 0.5f) progress += 0.01f;
                        else progress += 0.05f;

                        updateProgress();

                        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
                    }
                    break;
                // Rotation does not check showing; it keeps rescheduling until show, dismiss or
                // destroy removes the handler's messages.
                case MSG_UPDATE_TIPS:
                    showNextTip();
                    animateTipTransition();
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_TIPS, 5000);
                    break;
            }
        }
    };

    public TipsView(Context context, View rootView) {
        // Only the application context is kept, so the passed context is not held; resources are
        // still taken from the passed context.
        appContext = context.getApplicationContext();
        this.rootView = rootView;
        textProvider = TextProvider.getInstance();
        tipsProvider = TipsInfoProvider.getInstance();

        progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressBar);
        progressBar.setInterpolator(new LinearInterpolator());
        updateProgress();

        resources = context.getResources();

        initTips();
    }

    public void show() {
        FMLog.getInstance().i(TAG, "show TipsView");
        progress = 0;
        updateProgress();
        progressBar.setVisibility(View.VISIBLE);
        showing = true;
        // Pending messages are cleared first so that a repeated show restarts both chains instead
        // of running a second copy of each.
        handler.removeCallbacksAndMessages(null);
        shownAtTime = (new Date()).getTime();
        // Progress first ticks just under a second after showing, and tips first rotate after five
        // seconds.
        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 950);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_TIPS, 5000);
        rootView.setVisibility(View.VISIBLE); // make sure it is on screen

        Logger.d(TAG, "show end");
    }

    public void dismiss(final ICallback callback) {
        FMLog.getInstance().i(TAG, "dismiss TipsView");
        // A dismiss while hidden does nothing, and the callback is not called.
        if (!showing) return;

        final long shownLimit = 5000; // 5s
        final long doneCooldown = 1500; // 1.5s

        long elapsedTime = (new Date()).getTime() - shownAtTime;
        // Keeps the view up at least 5 s from show and gives the two-step hide at least 1.5 s.
        // Example: a dismiss 2 s after show gives 3000 ms, so the bar fills after 1500 ms and the
        // view hides 1500 ms later. A dismiss at 4.5 s gives 500 ms, which is raised to 1500 and
        // split as 750 and 750.
        long timeLeftToDismiss = shownLimit-elapsedTime;

        if (timeLeftToDismiss < doneCooldown)
            timeLeftToDismiss = doneCooldown;

        final long finalDelay = timeLeftToDismiss;

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Jumps the bar to full so that completion is visible before the view disappears.
                progress = 1.0f;
                updateProgress();

                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // showing stays true until this point, so progress ticks keep running
                        // during the delays; clearing it here, with the message removal below,
                        // stops them.
                        showing = false;

                        progress = 0f;
                        updateProgress();
                        rootView.setVisibility(View.GONE);
                        handler.removeCallbacksAndMessages(null);
                        alphaAnimator.end();

                        // The callback runs only after the view is gone; a null callback is
                        // allowed.
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                }, (int) (finalDelay * 0.5f));
            }
        }, (int) (timeLeftToDismiss * 0.5f));
    }

    /**
     * Clears the references to the providers and the context. show must not be called afterwards,
     * because the tip rotation would then call into a null provider.
     */
    public void destroy() {

        handler.removeCallbacksAndMessages(null);
        alphaAnimator.end();
        progress = 0;
        updateProgress();
        resources = null;
        appContext = null;
        textProvider = null;
        tipsProvider = null;
    }


    /**
     * Sets up the two stacked layouts: the first is fully visible, on top and filled with the
     * first tip; the second is transparent and gets its content on the first swap. Both text views
     * get the same typeface, so the swap never changes the font.
     */
    private void initTips() {
        Logger.d(TAG, "initTips: start");

        // getFirst does not advance, so the first getNext returns the following tip.
        currentTip = tipsProvider.getFirst();

        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        firstLayout.setAlpha(1.0f);
        secondLayout.setAlpha(0.0f);
        firstLayout.bringToFront();

        bgImage = (ImageView) firstLayout.findViewById(R.id.tip_bg);
        iconImage = (ImageView) firstLayout.findViewById(R.id.tip_icon);
        tipText = (TextView) firstLayout.findViewById(R.id.tip_text);
        TextView secondTipText = (TextView) secondLayout.findViewById(R.id.tip_text);

        enterButton = rootView.findViewById(R.id.tip_enter);

        progress = 0f;
        updateProgress();


        bgImage.setImageResource(currentTip.bgResId);
        iconImage.setImageResource(currentTip.iconResId);
        tipText.setText(currentTip.text);

        Typeface typeface = tipsProvider.getTextTypeface(appContext);

        // Falls back to the bundled font when the provider returns null.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Georgia Italic.ttf");
        }

        tipText.setTypeface(typeface);
        secondTipText.setTypeface(typeface);

        // The enter button pulses between full and 20% opacity, 2 s each way, until dismiss or
        // destroy ends it.
        alphaAnimator = ObjectAnimator.ofFloat(enterButton,
                "alpha", 1f, .2f);

        alphaAnimator
                .setDuration(2000);
        alphaAnimator
                .setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator
                .setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.start();

        Logger.d(TAG, "initTips: end");
    }


    private void showNextTip() {
        // swap the two frame so the second is the first frame shown...

        View temp = firstLayout;
        firstLayout = secondLayout;
        secondLayout = temp;

        // The image and text fields must point into whichever layout is currently first, so they
        // are looked up again after each swap.
        bgImage = (ImageView) firstLayout.findViewById(R.id.tip_bg);
        iconImage = (ImageView) firstLayout.findViewById(R.id.tip_icon);
        tipText = (TextView) firstLayout.findViewById(R.id.tip_text);

        // The new content goes into the layout that was hidden at alpha 0, so the change stays
        // invisible until the cross-fade.
        currentTip = tipsProvider.getNext();

        bgImage.setImageResource(currentTip.bgResId);
        iconImage.setImageResource(currentTip.iconResId);
        tipText.setText(currentTip.text);
    }

    /**
     * Fades the old layout out and the new one in over 500 ms, and raises the new one so that it
     * sits on top.
     */
    private void animateTipTransition() {
        secondLayout.animate()
                .alpha(0f)
                .setDuration(500)
                .start();
        firstLayout.animate()
                .alpha(1f)
                .setDuration(500)
                .start();

        firstLayout.bringToFront();
    }

    private void updateProgress() {
        Logger.d("TipsView", "next progress is " + progress);

        // Scales the 0..1 fraction to the bar's maximum and truncates: with a maximum of 100,
        // progress 0.555 shows 55.
        progressBar.setProgress((int) (progressBar.getMax() * progress));
    }

    public boolean isShowing() {
        return showing;
    }
}
