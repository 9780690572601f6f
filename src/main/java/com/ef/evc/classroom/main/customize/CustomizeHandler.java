/*
 * Forwards requests for classroom customization to whichever handler ClassroomContext currently
 * reports, through one lazily created shared instance. It returns null whenever no delegate is
 * available.
 */
package com.ef.evc.classroom.main.customize;

import android.content.Context;

import com.ef.evc.classroom.ClassroomContext;

public class CustomizeHandler implements IClassroomCustomizeHandler {

    private static CustomizeHandler instance = null;

    /**
     * Uses double-checked locking, so the lock is taken only while the first instance is being
     * created.
     */
    public static CustomizeHandler getInstance() {
        if (instance == null) {
            synchronized (CustomizeHandler.class) {
                if (instance == null) {
                    instance = new CustomizeHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public CustomizeInfo getCustomizeInfo(Context context, String fmProductFamily) {
        // The delegate is looked up on each call rather than cached, so a handler registered later
        // is still used; with none registered the result is null.
        if (getDelegateHandler() == null) {
            return null;
        }
        return getDelegateHandler().getCustomizeInfo(context, fmProductFamily);
    }

    IClassroomCustomizeHandler getDelegateHandler() {
        return ClassroomContext.getClassroomCustomizeHandler();
    }

}
