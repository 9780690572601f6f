/*
 * A lazily created singleton that holds the application context taken from the first activity that
 * asks, so no activity is kept alive by it. Its one action runs after a signed-in bootstrap and
 * fans out to three app services.
 */
package com.ef.evc2015;

import android.app.Activity;
import android.content.Context;

import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.blurb.CultureCodeMapper;
import com.ef.evc2015.notification.NotificationWorker;
import com.ef.evc2015.upgrade.VersionInfoHelper;

/**
 * App-wide state changes that follow the user's session.
 */
public class AppViewModel {

    private static AppViewModel instance;

    private final Context context;

    private AppViewModel(Context context) {
        this.context = context;
    }

    public static synchronized AppViewModel getInstance(Activity activity) {
        if (instance == null) {
            // Later calls ignore their activity and get this first instance.
            instance = new AppViewModel(activity.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs once the bootstrap of a signed-in user has succeeded: takes the version info of the new
     * bootstrap, refreshes the blurbs from the server and starts the class/survey reminders.
     */
    public void onUserLoginSucceed() {
        VersionInfoHelper.tryInitVersionInfoByUser();
        // Blurbs load for the culture code that CultureCodeMapper derives from the application
        // context.
        BlurbService.getInstance().loadBlurbsAsync(CultureCodeMapper.getCultureCode(context),
                BlurbEnum.getBlurbIdList(), null);
        NotificationWorker.getInstance().start(context);
    }
}
