package com.ef.evc2015.mybooking;

import android.content.Context;

import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.dialogs.IDialogListener;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.view.EvcDialog;

/**
 * Provides an interface for ClassHost.
 */

public interface ClassHostDelegate {
    /**
     * perform tech check via server.
     */
    void doTechCheckOnServer(TechCheckConfig config, ICallback techCheckCallback);

    /**
     * show tech check start dialog.
     */
    void showTechCheckEnterDialog(AbstractDialogListener listener, boolean noTechCheckRecord);

    /**
     * show tech check success dialog.
     */
    void showTechCheckSuccessDialog(AbstractDialogListener listener);

    /**
     * show tech check failed dialog.
     */
    void showTechCheckFailedDialog(AbstractDialogListener listener);

    /**
     * create a new evcDialog, dismissing the previous one
     */
    EvcDialog createEvcDialog(Context context);

    /**
     * ClassHostBaseActivity leaves these three methods to its concrete subclasses. The second
     * overload also passes a dialog listener.
     */
    void checkAudioVideoPermission(ICallback callback);
    void checkAudioVideoPermission(ICallback callback, IDialogListener dialogListener);
    TopBarNotification getTopBarNotification();
}
