/*
 * Joins the platform Dialog to the IEvcDialog interface and passes both constructors straight
 * through, one of them with a theme resource.
 */
package com.ef.evc.classroom.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

public abstract class EvcDialogBase extends Dialog implements IEvcDialog {

    public EvcDialogBase(@NonNull Context context) {
        super(context);
    }

    public EvcDialogBase(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }
}
