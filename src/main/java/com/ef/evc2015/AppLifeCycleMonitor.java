/*
 * A singleton counter of started activities that tells its listeners when the count crosses zero.
 * The counter is guarded by the monitor's lock, but listeners are called outside it once the
 * transition has been decided. That way a listener can call isInBackground without deadlock.
 * CopyOnWriteArrayList lets listeners be added during a notification, while a running loop still
 * sees the list as it was when the loop began.
 */
package com.ef.evc2015;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the started activities of the app: the app goes to the background when the count drops
 * to 0 and comes to the foreground when it rises from 0. Registered once by EFApplication.
 */
public class AppLifeCycleMonitor implements Application.ActivityLifecycleCallbacks {

    public interface LifeCycleListener {
        void onAppGoBackground();

        void onAppGoForeground();
    }

    private static AppLifeCycleMonitor instance;

    private final List<LifeCycleListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    public static synchronized AppLifeCycleMonitor getInstance() {
        if (instance == null) {
            instance = new AppLifeCycleMonitor();
        }
        return instance;
    }

    /**
     * @return this monitor, to be handed to Application.registerActivityLifecycleCallbacks
     */
    public Application.ActivityLifecycleCallbacks registerListener(LifeCycleListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        listeners.add(listener);
        return this;
    }

    public synchronized boolean isInBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasInBackground;
        synchronized (this) {
            // Deciding the transition inside the lock means two starts racing from 0 yield only
            // one foreground call.
            wasInBackground = startedActivities == 0;
            startedActivities++;
        }
        if (wasInBackground) {
            for (LifeCycleListener listener : listeners) {
                listener.onAppGoForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean nowInBackground;
        synchronized (this) {
            // Android starts the next activity before it stops the old one, so the count stays
            // above 0 and moving between screens fires neither event.
            startedActivities--;
            nowInBackground = startedActivities == 0;
        }
        if (nowInBackground) {
            for (LifeCycleListener listener : listeners) {
                listener.onAppGoBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
