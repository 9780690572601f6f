/*
 * Decides where the app goes after the splash screen: back to the login flow, to the e-mail
 * sign-in screen, or through a server bootstrap for a stored session. onCreate settles
 * orientation, records which app launched this one and diverts e-mail sign-in links. onResume
 * restores the saved login; if that fails, logout runs after one second. If it succeeds, a worker
 * thread calls the bootstrap and then polls shared flags that the callback sets. After three calls
 * without a result that ends the wait, it logs an analytics event and posts a logout on the main
 * thread.
 */
package com.ef.evc2015;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.login.BootstrapService;
import com.ef.evc2015.login.loginByEmail.SendAuthEmailActivity;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.retrofit.model.LoginResponse;
import com.ef.evc2015.user.Session;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DesTools;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.FirebaseHelper;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.utils.UtilsKt;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final long SPLASH_LOADING_MIN_TIME = 3000; // milliseconds

    private View rootView;

    private TextView appVersionView;

    private BootstrapService bootstrapService;

    private TopBarNotification errorNotification;

    private Handler mainHandler;

    /**
     * Written by the callback and by the give-up branch, and read by the worker thread's loop, so
     * writes must be visible across threads; true means stop waiting.
     */
    volatile boolean bootstrapDone = false;

    boolean errorNotificationShown = false;

    /**
     * Counts bootstrap calls made so far, the first one included.
     */
    AtomicInteger bootstrapAttempts = new AtomicInteger(0);

    static final int BOOTSTRAP_RETRY_MAX = 3;

    String bootstrapDomain;
    /**
     * Null means no failure is waiting to be handled; the callback sets it on an error result and
     * the loop clears it just before retrying.
     */
    Date lastFailureTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(getMainLooper());

        if (DeviceSupport.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // An existing task is being brought forward, so this instance closes before inflating its
        // layout or starting any login work.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        rootView = findViewById(R.id.root_view);
        appVersionView = (TextView) findViewById(com.ef.evc2015.kids.R.id.appVersionInfo);

        bootstrapService = new BootstrapService(this);
        errorNotification = new TopBarNotification(this, findViewById(com.ef.evc2015.kids.R.id.error_notification_layout));

        appVersionView.setText(UtilsKt.getAppVersionInfoStr(this));

        if (DeviceSupport.isTabletDevice(this)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Logger.d(TAG, "onCreate");

        Intent intent = getIntent();
        // The source app comes from the "callingPackage" extra, or else from the "callingFrom"
        // query parameter of a deep link whose host matches the app's own deep-link host; with
        // neither, the app's own package name is used.
        String callingFrom = intent.getStringExtra("callingPackage");
        if (TextUtils.isEmpty(callingFrom)) {
            Uri uri = intent.getData();
            if (uri != null) {
                if (getString(R.string.deeplink_host_main).equals(uri.getHost())) {
                    callingFrom = uri.getQueryParameter("callingFrom");
                }
            }
        }

        Logger.d(TAG, "onCreate, callingFrom=" + callingFrom);

        if (!TextUtils.isEmpty(callingFrom)) {
            Session.getInstance().setSourceApp(callingFrom);
        } else {
            Session.getInstance().setSourceApp(getPackageName());
        }

        // Any "token" parameter present, even an empty one, sends the link on instead of running
        // the bootstrap.
        if (intent.getData() != null && intent.getData().getQueryParameter("token") != null) {
            // the e-mailed sign-in link: the sign-in happens on the e-mail sign-in screen
            startActivity(new Intent(this, SendAuthEmailActivity.class).setData(intent.getData()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");

        // A stored session shows the progress bar and bootstraps; no session, or one that fails to
        // decrypt, goes to login after one second.
        if (restoreLoginInfo()) {
            findViewById(com.ef.evc2015.kids.R.id.progressBar).setVisibility(View.VISIBLE);
            startBootstrap();
        } else {
            Log.d(TAG, "need login");
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.logoutAndGoLogin(SplashActivity.this, false);
                }
            }, 1000);
        }
    }

    private void startBootstrap() {

        // The domain is read once here and reused for every retry.
        this.bootstrapDomain = User.getCurrentUser().getBootstrapDomain();
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // The first call runs on a new thread so that the waiting loop below never blocks
                // the UI thread.
                bootstrapService.bootstrap(bootstrapDomain, bootstrapCallback);
                bootstrapAttempts.incrementAndGet();
                waitForBootstrap();
            }

        })).start();
    }

    /**
     * Polls until bootstrapDone is set, sleeping in one-second steps until the last failure is at
     * least three seconds old, then retrying. Example: the first call fails at 0.5 s; the loop
     * wakes at about 1, 2 and 3 s and retries at about 4 s, so attempts is 2. A second failure
     * leads the same way to attempts 3. On the next pass 3 is not below BOOTSTRAP_RETRY_MAX, so it
     * forces a logout.
     */
    private void waitForBootstrap() {
        while (!bootstrapDone) {
            if (bootstrapAttempts.get() < BOOTSTRAP_RETRY_MAX) {
                if (lastFailureTime == null || System.currentTimeMillis() - lastFailureTime.getTime() < 3000) {
                    try {  // no failure reported yet, or last failure too recent
                        Thread.sleep(1000);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // retry bootstrap
                lastFailureTime = null;

                bootstrapService.bootstrap(bootstrapDomain, bootstrapCallback);
                bootstrapAttempts.incrementAndGet();
            } else {
                Log.d(TAG, "observeBootstrap bootstrap retry too many times, force logout: " + bootstrapAttempts.get());
                // Setting the flag also keeps callbacks that arrive late from restarting the wait;
                // the logout goes through mainHandler because it starts UI work, and onDestroy
                // cancels it if it is still pending.
                bootstrapDone = true;
                trackBootstrapLoop();
                mainHandler.postDelayed(logoutRunnable, 1000);
                break;
            }
        }
    }

    /**
     * Returns true only if the stored login info exists and decrypts into a LoginResponse; any
     * Throwable during restore yields false, which sends the user to login.
     */
    private boolean restoreLoginInfo() {

        String userLoginInfo = AppPreference.getInstance().getUserLoginInfo();
        if (userLoginInfo != null) {
            try {
                User.getCurrentUser().loginResponse = DesTools
                        .desDecrypt(userLoginInfo, LoginResponse.class);
                Logger.d(TAG, "UserLoginInfo restored, decrypt result type: " +
                        User.getCurrentUser().loginResponse.getClass().getSimpleName());
                User.getCurrentUser().setAccountType(AppPreference.getInstance().getAccountType());
                // Only NEW_HOUSE accounts need their separate auth info restored as well.
                if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
                    User.getCurrentUser().setNewHouseAuthInfo(
                            AppPreference.getInstance().getNewHouseAuthInfo());
                }
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Success, an invalid token and not-logged-in all end the wait: the first lets the bootstrap
     * finish, and the other two leave the worker loop with nothing more to retry. Any other code
     * stamps the failure time that the loop's three-second retry delay is measured from.
     */
    private BaseWebService.SingleAction<Integer> bootstrapCallback = new BaseWebService.SingleAction<Integer>() {

        @Override
        public void invoke(Integer resultCode) {
            if (resultCode.equals(BaseWebService.SUCCESS_CODE)) {
                bootstrapDone = true;
            } else if (resultCode.equals(BaseWebService.INVALID_TOKEN) || resultCode.equals(BaseWebService.NOT_LOGIN)) {
                bootstrapDone = true;
            } else {
                // The error banner is shown at most once per activity instance, however many
                // attempts fail.
                if (!errorNotificationShown) {
                    errorNotificationShown = true;
                    errorNotification.showNotification(TopBarNotification.INNER_SERVER_ERROR);
                }

                lastFailureTime = new Date();
            }
        }

    };

    private void trackBootstrapLoop() {

        try {

            String memberId = User.getCurrentUser().getMemberId();
            // A missing member id is reported as "NotFound" so the event still carries a user
            // field.
            if (memberId == null) {
                memberId ="NotFound";
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceName", DeviceSupport.getDeviceName());
            bundle.putString("userId", memberId);
            bundle.putInt("retryTimes", bootstrapAttempts.get());
            FirebaseHelper.logEvent("Bootstrap_Looping", bundle);
        } catch (Exception e) {
            Log.e(TAG, "trackInfiniteLooping failed", e);
        }
    }

    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logoutAndGoLogin(SplashActivity.this, false);
        }
    };

    @Override
    public void onDestroy() {
        // Removes a pending forced logout so it cannot start the login flow from a destroyed
        // activity.
        if (logoutRunnable != null) {
            mainHandler.removeCallbacks(logoutRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up, but finishes only on up, so one press closes the
        // screen once.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
