/*
 * Fluent dialog contract: each setter returns the dialog so calls chain, and show displays it with
 * the values set so far.
 */
package com.ef.evc.classroom.dialogs;

import android.graphics.drawable.Drawable;

public interface IEvcDialog {
    IEvcDialog setListener(IDialogListener listener);

    IEvcDialog setIcon(Drawable drawable);

    IEvcDialog setIconVisibility(int visibility);

    IEvcDialog setTitle(String title);

    IEvcDialog setMsg(String msg);

    IEvcDialog setPositiveButton(String button);

    IEvcDialog setNegativeButton(String button);

    void show();
}
