/*
 * Adapter whose three callbacks do nothing, so a button press or a dismiss is a no-op unless a
 * subclass overrides it.
 */
package com.ef.evc.classroom.dialogs;

import android.app.Dialog;

/**
 * IDialogListener with empty bodies, so callers override only what they need.
 */
public abstract class AbstractDialogListener implements IDialogListener {
    @Override
    public void onPositive(Dialog dialog) {
    }

    @Override
    public void onNegative(Dialog dialog) {
    }

    @Override
    public void onDismiss(Dialog dialog) {
    }
}
