/*
 * Lazily created singleton that puts LeakCanary behind an enabled flag set by init. install
 * creates the RefWatcher and watch passes objects to it, so the calls go init, install, watch.
 * Both install and watch do nothing while disabled.
 */
package com.ef.evc2015.utils;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class LeakCanaryWrapper {

    private static LeakCanaryWrapper instance;
    RefWatcher refWatcher;
    private boolean enabled=false;
    private LeakCanaryWrapper()
    {
    }

    public void init(boolean isEnabled)
    {
        this.enabled =  isEnabled;
    }

    public static LeakCanaryWrapper getInstance()
    {
        if (instance == null)
        {
            instance = new LeakCanaryWrapper();
        }
        return instance;
    }

    public void watch(Object obj)
    {
    	if(enabled)
    		refWatcher.watch(obj);
    }

    public void install(Application app)
    {
    	if(enabled)
    		refWatcher = LeakCanary.install(app);
    }

}
