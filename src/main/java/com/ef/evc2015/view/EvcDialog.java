/*
 * A Dialog built on EvcDialogBase with an icon, title, message, close icon and positive and
 * negative buttons. The back key and outside touches cannot close it; only the close icon
 * dismisses it on its own. The setters return this for chaining, and the Res-id variants resolve
 * strings through the dialog's context and delegate to the String setters. The button handlers
 * pass this dialog to the listener, and they read the listener at click time, so setListener may
 * be called before or after the buttons are set.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc.classroom.dialogs.EvcDialogBase;
import com.ef.evc.classroom.dialogs.IDialogListener;
import com.ef.evc2015.R;

public class EvcDialog extends EvcDialogBase {

    private ImageView iconView;
    private TextView titleView;
    private ImageView closeButton;
    private TextView msgView;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * May stay null, in which case button clicks do nothing.
     */
    private IDialogListener listener;

    public EvcDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.view_evc_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        iconView = (ImageView) findViewById(R.id.img_dialog_icon);
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        closeButton = (ImageView) findViewById(R.id.img_dialog_close);
        msgView = (TextView) findViewById(R.id.tv_dialog_msg);
        positiveButton = (TextView) findViewById(R.id.tv_dialog_positive_button);
        negativeButton = (TextView) findViewById(R.id.tv_dialog_negative_button);

        // INVISIBLE keeps its space, so a single positive button does not move.
        negativeButton.setVisibility(View.INVISIBLE);

        // Closing here does not notify the listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public EvcDialog setListener(IDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public EvcDialog setIcon(Drawable d) {
        iconView.setImageDrawable(d);
        return this;
    }

    @Override
    public EvcDialog setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
        return this;
    }

    public EvcDialog setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
        return this;
    }

    /**
     * Returns one of the View visibility constants.
     */
    public int getCloseButtonVisibility() {
        return closeButton.getVisibility();
    }

    @Override
    public EvcDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    @Override
    public EvcDialog setMsg(String msg) {
        msgView.setText(msg);
        return this;
    }

    /**
     * Until this is called, the positive button has its layout text and no click handler. The
     * click does not dismiss; the listener must do that if wanted.
     */
    @Override
    public EvcDialog setPositiveButton(String text) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositive(EvcDialog.this);
                }
            }
        });

        return this;
    }

    /**
     * Makes the negative button visible. Like the positive button, it leaves dismissal to the
     * listener's onNegative.
     */
    @Override
    public EvcDialog setNegativeButton(String text) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative(EvcDialog.this);
                }
            }
        });

        return this;
    }

    public EvcDialog setDialogTitle(int titleResId) {
        return setTitle(getContext().getString(titleResId));
    }

    public EvcDialog setDialogMsg(int msgResId) {
        return setMsg(getContext().getString(msgResId));
    }

    public EvcDialog setDialogPositiveButton(int textResId) {
        return setPositiveButton(getContext().getString(textResId));
    }

    public EvcDialog setDialogNegativeButton(int textResId) {
        return setNegativeButton(getContext().getString(textResId));
    }

}
