/*
 * Hosts the classroom web fragment full-screen and routes input and connectivity events to it.
 * onCreate reads the target URL from the intent, creates the fragment and installs it as
 * notification action handler and double-tap listener. Touches are fed to a GestureDetector that
 * forwards to that listener, leaving needs a second back press within the time limit, and network
 * and notification events from BaseActivity are passed on to the fragment. Permissions are checked
 * again on each resume, and a refusal closes the activity.
 */
package com.ef.evc.classroom.main;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ef.evc.classroom.R;
import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.common.PermissionHelper;
import com.ef.evc.classroom.common.ToastUtil;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.language.LanguageConstant;
import com.ef.evc.classroom.language.LanguageService;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.notifications.IConnectivityChangeListener;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.service.ConnectivityStateEvent;

public class ClassroomMainActivity extends BaseActivity {
    private static final String TAG = ClassroomMainActivity.class.getSimpleName();
    public static final String KEY_URL = "url";
    /**
     * Seconds, compared after integer division, so gaps up to 3999 ms still count as a second
     * press.
     */
    private static final int PRESS_AGAIN_LIMIT_DURATION = 3;

    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private long lastBackPressTime;
    private String fragmentClassName;
    private GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    protected ClassroomMainWebFragment efWebFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evc_classroom_main_activity);
        // Keeps the screen on for the whole class.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String url = this.getIntent().getStringExtra(KEY_URL);
        setupGestureDetector();
        initNotificationManager(findViewById(R.id.popupNotificationLayout));
        startMonitorConnectivity(true, false);
        efWebFragment = ClassroomMainWebFragment.create(url);
        fragmentClassName = ClassroomMainWebFragment.class.getSimpleName();
        // The fragment serves as both notification action handler and gesture target, so taps and
        // notification buttons reach the web content.
        notificationActionHandler = efWebFragment; doubleTapListener = efWebFragment;
        Logger.i(TAG, "add fragment to activity: " + this.toString());
        getSupportFragmentManager().beginTransaction().replace(R.id.content, efWebFragment).commit();
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null &&doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Success needs no action; a failed permission check finishes the activity, so the class
        // cannot run without them.
        permissionHelper.checkAndRequestPermissions(this, new ICallback() {
            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onFailure(Object o) {
                ClassroomMainActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        efWebFragment = null;
        View contentView = findViewById(android.R.id.content);
        Utils.unBindDrawables(contentView);
        stopMonitoringConnectivity();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Notification notification = notificationManager.getCurrentNotification();
        // block ui can't take over touch event
        boolean blockingBlockUi = notification != null && (notification.block || notification.dismissible);
        // Touches the fragment reports as single-clickable skip gesture detection; every event
        // still goes on to super so normal view dispatch happens.
        if (!blockingBlockUi && gestureDetector != null && !efWebFragment.checkSingleClickable(ev)) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while the hosted fragment is the web fragment, which onCreate
        // sets.
        if (KeyEvent.KEYCODE_BACK == keyCode && fragmentClassName.equalsIgnoreCase(ClassroomMainWebFragment.class.getSimpleName())) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void handleBackPress() {
        long curTime = System.currentTimeMillis();
        // Example: a press at 10,000 ms after one at 7,500 ms gives 2, which is at most 3, so the
        // activity exits; a press at 12,000 ms after 7,500 gives 4, so the toast shows and the new
        // press becomes the reference.
        if ((curTime - lastBackPressTime) / 1000 <=  PRESS_AGAIN_LIMIT_DURATION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks the fragment as exiting before the activity closes; on Lollipop and
                    // later the task is also removed from recents.
                    efWebFragment.setExitingClassroom(true);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                }
            });

        } else {
            lastBackPressTime = curTime;
            ToastUtil.showToast(getApplicationContext(), LanguageService.getInstance().getString(LanguageConstant.PRESS_AGAIN_TO_EXIT));
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled here on key-up only, and both down and up are consumed, so one physical
        // press triggers handleBackPress once.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                handleBackPress();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onReconnectFromOffline2Online() {
        // Forwarded only while the fragment exists; after onDestroy clears it, the event is
        // ignored.
        IConnectivityChangeListener listener = null;
        if (efWebFragment != null) {
            listener = efWebFragment;
        }
        if (listener != null) {
            listener.onReconnectFromOffline2Online();
        }
    }

    @Override
    public void onNetworkChanged(ConnectivityStateEvent event) {
        IConnectivityChangeListener listener = null;
        if (efWebFragment != null) {
            listener = efWebFragment;
        }
        if (listener != null) {
            listener.onNetworkChanged(event);
        }
    }

    @Override
    public void showNotification(Notification notification) {
        // Dismissal is reported to the fragment by notification id, and button actions go to
        // notificationActionHandler with that id, before the manager shows the notification.
        notification.dismissBlock = new Notification.NotificationDismissBlock() {
            @Override
            public void call(String nid) {
                efWebFragment.removeNotification(nid);
            }
        };
        notification.actionBlock = new Notification.NotificationActionBlock() {
            @Override
            public void call(String nid, Notification.NotificationAction action) {
                notificationActionHandler.onActionHandle(action, nid);
            }
        };

        notificationManager.displayNotification(notification);
    }
}
