package com.ef.evc2015.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * Receives the reminder alarms and notification taps and hands them to
 * NotificationWorker.NotificationJobIntentService as work: a JobIntentService started with
 * startService does nothing on Android 8 and later.
 */
public class NotificationReceiver extends BroadcastReceiver {

    static final int JOB_ID = 8000;

    @Override
    public void onReceive(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, NotificationWorker.NotificationJobIntentService.class, JOB_ID, intent);
    }
}
