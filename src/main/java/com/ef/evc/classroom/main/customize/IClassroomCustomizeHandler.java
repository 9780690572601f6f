/*
 * Supplies the CustomizeInfo for a context and a product family string.
 */
package com.ef.evc.classroom.main.customize;

import android.content.Context;

public interface IClassroomCustomizeHandler {
    CustomizeInfo getCustomizeInfo(Context context, String fmProductFamily);
}
