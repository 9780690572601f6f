/*
 * Factory that gives an EvcDialogBase bound to the given context.
 */
package com.ef.evc.classroom.dialogs;

import android.content.Context;

public interface IEvcDialogProvider {
    EvcDialogBase getEvcDialog(Context context);
}
