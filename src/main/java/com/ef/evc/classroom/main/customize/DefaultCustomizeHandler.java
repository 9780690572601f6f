/*
 * Fallback customize handler that turns customization on only for one product family on tablets.
 */
package com.ef.evc.classroom.main.customize;

import android.content.Context;

import com.ef.evc.classroom.common.DeviceSupport;

public class DefaultCustomizeHandler implements IClassroomCustomizeHandler {

    @Override
    public CustomizeInfo getCustomizeInfo(Context context, String fmProductFamily) {
        // All three conditions must hold: a non-null family, a case-insensitive match ("ADULTS-V2"
        // counts), and a tablet device. Otherwise the result is null rather than a disabled info,
        // so callers must handle null.
        if (fmProductFamily != null && fmProductFamily.equalsIgnoreCase("adults-v2") && DeviceSupport.isTabletDevice(context)) {
            CustomizeInfo customizeInfo = new CustomizeInfo();
            customizeInfo.enabled = true;
            customizeInfo.enableRoundCorner = true;
            customizeInfo.enableShadow = true;
            return customizeInfo;
        } else {
            return null;
        }
    }

}
