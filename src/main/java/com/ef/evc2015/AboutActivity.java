/*
 * Shows a single centred TextView that is built in code rather than from a layout. Its three lines
 * are joined with newlines and read from UtilsKt, AppConfig and DeviceSupport.
 */
package com.ef.evc2015;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.UtilsKt;

/**
 * Dev screen page "About": app and web-container versions, environment and device.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setGravity(Gravity.CENTER);
        // After AppConfig.init has seen the evc.server property, the environment shown is "local"
        // whatever the pref holds.
        info.setText(UtilsKt.getAppVersionInfoStr(this)
                + "\nEnvironment: " + AppConfig.getEnvironmentName(this)
                + "\nDevice: " + DeviceSupport.getDeviceName());
        setContentView(info);
    }
}
