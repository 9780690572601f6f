/*
 * Supplies the classroom's visual customization: always enabled with rounded corners, and a shadow
 * added only on tablet devices.
 */
package com.ef.evc2015.adapter;

import android.content.Context;

import com.ef.evc.classroom.common.DeviceSupport;
import com.ef.evc.classroom.main.customize.CustomizeInfo;
import com.ef.evc.classroom.main.customize.IClassroomCustomizeHandler;

public class ClassroomCustomizeHandler implements IClassroomCustomizeHandler {
    @Override
    public CustomizeInfo getCustomizeInfo(Context context, String type) {
        CustomizeInfo info = new CustomizeInfo();
        info.enabled = true;
        info.enableRoundCorner = true;
        // A null context skips the tablet check, so enableShadow keeps CustomizeInfo's default;
        // the type argument is not used.
        if(context != null && DeviceSupport.isTabletDevice(context)) {
            info.enableShadow = true;
        }
        return info;
    }
}
