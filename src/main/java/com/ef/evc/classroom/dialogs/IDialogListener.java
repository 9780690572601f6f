/*
 * Dialog callbacks for the positive button, the negative button and dismissal.
 */
package com.ef.evc.classroom.dialogs;

import android.app.Dialog;

public interface IDialogListener {
    void onPositive(Dialog dialog);

    void onNegative(Dialog dialog);

    void onDismiss(Dialog dialog);
}
