/*
 * Builds a modal dialog from a fixed layout with an icon, title, message and up to two text
 * buttons, set up through chained setters that each return the dialog. Clicks on both buttons go
 * to one shared IDialogListener, which is read at click time, so the listener may be set before or
 * after the buttons.
 */
package com.ef.evc.classroom.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc.classroom.R;

public class EvcDialog extends EvcDialogBase {

    private ImageView icon;
    private TextView title;
    private TextView message;
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Read when a button is clicked, not when the button is set up; while it is null, clicks do
     * nothing.
     */
    private IDialogListener listener;

    public EvcDialog(Context context) {
        super(context, R.style.EvcCustomDialog);

        setContentView(R.layout.evc_classroom_dialog_view);

        // Neither the back key nor a touch outside closes the dialog, so closing it is left to the
        // caller, for example from the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        icon = (ImageView) findViewById(R.id.img_dialog_icon);
        title = (TextView) findViewById(R.id.tv_dialog_title);
        message = (TextView) findViewById(R.id.tv_dialog_msg);
        positiveButton = (TextView) findViewById(R.id.tv_dialog_positive_button);
        negativeButton = (TextView) findViewById(R.id.tv_dialog_negative_button);
        // The negative button starts hidden but still takes up its space in the layout; only
        // setNegativeButton makes it visible, so a dialog that never calls it shows one button.
        negativeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public EvcDialog setListener(IDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public EvcDialog setIcon(Drawable drawable) {
        this.icon.setImageDrawable(drawable);
        return this;
    }

    @Override
    public EvcDialog setIconVisibility(int visibility) {
        this.icon.setVisibility(visibility);
        return this;
    }

    @Override
    public EvcDialog setTitle(String title) {
        this.title.setText(title);
        return this;
    }

    @Override
    public EvcDialog setMsg(String msg) {
        this.message.setText(msg);
        return this;
    }

    @Override
    public EvcDialog setPositiveButton(String button) {
        positiveButton.setText(button);
        // Each call replaces the previous click handler; the click itself does not close the
        // dialog, so that is up to the listener.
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

    @Override
    public EvcDialog setNegativeButton(String button) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(button);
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
}
