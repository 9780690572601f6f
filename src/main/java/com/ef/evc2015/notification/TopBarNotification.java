/*
 * Shows a message bar inside a caller-supplied container view and hides it again after five
 * seconds. The text comes from an error code mapped to a BlurbService string, from a plain string,
 * or from a blurb key. Every show brings the container to the front, dismisses any message already
 * showing, plays the slide-in animation and starts a fresh Timer. That Timer's task posts
 * dismissNotification back to the view's thread. Timer, container and animations are shared by the
 * show and dismiss paths, so each new show replaces the previous countdown.
 */
package com.ef.evc2015.notification;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 顶部通知栏
 */
public class TopBarNotification {

    private static final String TAG = "TopBarNotification";

    /**
     * Delay in milliseconds given to Timer.schedule before the bar hides itself.
     */
    public static final int AUTO_DISMISS_DELAY = 5000;

    /**
     * 网络原因失败
     */
    public static final int INVALID_NETWORK = 400;

    public static final int INNER_SERVER_ERROR = 500;

    public static final int INVALID_USERNAME_PASSWORD = 1001;

    public static final int NO_ELEMENT_SELECTED = 10001;

    View container;
    TextView messageText;

    /**
     * Read by setErrorText; starts as INVALID_NETWORK and is overwritten by each
     * showNotification(int) call.
     */
    int errorCode = INVALID_NETWORK;

    Context context;
    Animation showAnimation;
    Animation hideAnimation;
    Timer timer;

    public TopBarNotification(Context context, View view) {
        this.container = view;
        // The application context is kept instead of the passed one and is used only to load the
        // two animations.
        this.context = context.getApplicationContext();

        timer = new Timer();
        // load the animation
        showAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.push_up_in);
        hideAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.push_up_out);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        initViews();
    }

    private void initViews() {

        messageText = (TextView) container.findViewById(R.id.notificationText);
    }

    /**
     * Maps errorCode to a blurb string; 400 and 500 share the network message, and a code with no
     * case, such as 404, leaves the previous text on screen.
     */
    private TopBarNotification setErrorText() {

        switch (errorCode) {
            case INVALID_NETWORK:
            case INNER_SERVER_ERROR:
                messageText.setText(BlurbService.getInstance().getString(
                        BlurbEnum.LOGIN_NETWORK_ERROR));
                break;
            case INVALID_USERNAME_PASSWORD:
                messageText.setText(BlurbService.getInstance().getString(
                        BlurbEnum.INVALID_USERNAME_PASSWORD));
                break;

            case NO_ELEMENT_SELECTED:
                messageText.setText(BlurbService.getInstance().getString(
                        BlurbEnum.SURVEY_SELECTED_HINT));
                break;

        }
        return this;
    }

    private TopBarNotification show() {
        // 将通知置于最上层并重新布局
        container.bringToFront();
        if (container.getParent() != null) {
            container.getParent().requestLayout();
        }
        // Hides any bar already visible and cancels its timer first, so a new message restarts the
        // show animation rather than stacking on the old one.
        dismissNotification();
        container.setVisibility(View.VISIBLE);

        container.startAnimation(showAnimation);

        // 一定时间后，自动隐藏当前弹框
        timer.cancel();
        timer.purge();
        // A cancelled Timer cannot schedule new tasks, so a new one is created for each show.
        timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's background thread, and views may only
                    // be changed on their UI thread, so the dismissal is posted to the container.
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissNotification();
                        }
                    });
                }
            }, AUTO_DISMISS_DELAY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void showNotification(final int errorCode) {
        Logger.d("TopNotification", "ErrorCode:" + errorCode);
        this.errorCode = errorCode;
        setErrorText();
        show();

    }

    /**
     * Displays the string exactly as given, with no code lookup; errorCode is left unchanged.
     */
    public void showNotification(String error) {
        messageText.setText(error);
        show();
    }


    public void showNotification(BlurbEnum blurb) {
        showNotification(Utils.getBlurbString(blurb));
    }

    public void dismissNotification() {
        // Acts only while the bar is showing, so repeated calls do nothing; the visibility test
        // also covers a container whose parent is hidden.
        if (container.isShown() || container.getVisibility() == View.VISIBLE) {
            container.startAnimation(hideAnimation);
            timer.cancel();
            timer.purge();
            // Visibility is set to GONE right after the hide animation starts, not when it
            // finishes.
            container.setVisibility(View.GONE);
        }
    }
}
