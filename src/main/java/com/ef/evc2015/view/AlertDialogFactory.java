/*
 * Builds the app's full-screen modal dialogs: plain one- or two-button alerts, an image alert with
 * two custom buttons, and a progress alert. A single shared instance keeps only the most recently
 * built dialog, and every create method first dismisses the one before it, so at most one of these
 * dialogs is up at a time. Each create method sets the window to no title and a transparent
 * background, records the caller's context, fills the layout and returns the dialog without
 * showing it, so the caller must call show(). dismissAlert, destroyAlertDialog and isAlertShowing
 * all act on that one stored dialog.
 */
package com.ef.evc2015.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc.classroom.language.LanguageService;
import com.ef.evc2015.R;

public class AlertDialogFactory {

	/**
	 * The last dialog built by any create method. A dismissed dialog is still kept here until the
	 * next create call replaces it.
	 */
	private Dialog dialog;
	private Context context;
	private static AlertDialogFactory instance;

	/**
	 * Lazily creates the one instance. Only this method is synchronized; the dialog and context
	 * fields are read and written without locking.
	 */
	public static synchronized AlertDialogFactory getInstance() {
		if (instance == null) {
			instance = new AlertDialogFactory();
		}
		return instance;
	}

	private AlertDialogFactory() {
	}

	/**
	 * One-button form: the close button, labelled through the "CLOSE" key, just dismisses the
	 * alert, and with no OK listener the OK button stays hidden.
	 */
	public Dialog createAlert(Context context, String title,
			String message) {
		return createAlert(context, title, message, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAlert();

			}
		}, null);
	}
	
	/**
	 * The close button, labelled through the "CANCEL" key, only dismisses. If okListener is null
	 * this falls back to the one-button Close layout, the same as the three-argument createAlert.
	 */
	public Dialog createOkCancelAlert(Context context, String title,
			String message,OnClickListener okListener) {
		return createAlert(context, title, message, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAlert();

			}
		}, okListener);
	}
	
	/**
	 * Not cancelable, so the back key does not close it. Both listeners are attached as given and
	 * nothing here dismisses on click, so each listener must call dismissAlert itself if the
	 * dialog should close.
	 */
	public Dialog createImageAlert(Context context,String title,String message,
			Drawable image,String primaryButtonText,String secondButtonText,
			OnClickListener primaryListener,OnClickListener secondListener){
		dismissAlert();
		dialog = new Dialog(context,  android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_image);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        // Recorded so destroyAlertDialog only acts for the context that built the current dialog.
        this.context = context;
        TextView titleText = (TextView) dialog
				.findViewById(R.id.txtAlertTitle);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.txtAlertText);
		Button primaryBtn=  (Button) dialog
				.findViewById(R.id.primaryButton);
		Button secondBtn = (Button) dialog.findViewById(R.id.secondaryButton);
		ImageView imageView= (ImageView) dialog.findViewById(R.id.imageView);
		
		
		titleText.setText(title);
		messageText.setText(message);
		primaryBtn.setText(primaryButtonText);
		primaryBtn.setOnClickListener(primaryListener);
		secondBtn.setText(secondButtonText);
		secondBtn.setOnClickListener(secondListener);
		imageView.setImageDrawable(image);
		
		return dialog;
		
	}

	/**
	 * Reuses the alert layout: it shows the spinner, hides both buttons and the message view, and
	 * puts the text in the title view. Because it is not cancelable, only dismissAlert or
	 * destroyAlertDialog can close it.
	 */
	public Dialog createProgressAlert(Context context,
			String message) {
		dismissAlert();
		dialog = new Dialog(context,  android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        this.context = context;
        Button closeButton = (Button) dialog
                .findViewById(R.id.btnClose);
        Button okButton = (Button) dialog
                .findViewById(R.id.btnOk);
        TextView titleText = (TextView) dialog
                .findViewById(R.id.txtAlertTitle);
        TextView messageText = (TextView) dialog
                .findViewById(R.id.txtAlertText);
        
        
        dialog.findViewById(R.id.workingProgress).setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        
        titleText.setText(message);
        closeButton.setOnClickListener(null);
        return dialog;
		
	}

	/**
	 * Labels the OK button through the "OK" key of LanguageService and delegates to the
	 * six-argument builder.
	 */
	public Dialog createAlert(Context context, String title,
			String message, OnClickListener closeButtonListener,
			OnClickListener okButtonListener) {
		return createAlert(context, title, message, LanguageService
				.getInstance().getString("OK"), closeButtonListener,
				okButtonListener);
	}

	/**
	 * All other createAlert overloads end here. Unlike the image and progress alerts, the back key
	 * can cancel this dialog.
	 */
	public Dialog createAlert(Context context, String title,
			String message, String okText,
			OnClickListener closeButtonListener,
			OnClickListener okButtonListener) {
		dismissAlert();
		dialog = new Dialog(context,  android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        this.context = context;
        // A non-null OK listener alone selects two-button mode, with Cancel on the close button
        // and okText on the OK button.
        boolean displayCancel = okButtonListener!= null;
		// get reference to the layout elements
		Button closeButton = (Button) dialog
				.findViewById(R.id.btnClose);
		Button okButton = (Button) dialog
				.findViewById(R.id.btnOk);
		if (displayCancel) {
			LanguageService langSvc = LanguageService.getInstance();
			closeButton.setText(langSvc.getString("CANCEL"));
			closeButton.setVisibility(View.VISIBLE);
			okButton.setText(okText);
			okButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setText(LanguageService.getInstance()
					.getString("CLOSE"));
			okButton.setVisibility(View.GONE);
		}

		TextView titleText = (TextView) dialog
				.findViewById(R.id.txtAlertTitle);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.txtAlertText);
		// Sets each view's visibility here so the progress spinner is hidden and the message and
		// close button show, which is the opposite of the progress alert built from the same
		// layout.
		dialog.findViewById(R.id.workingProgress).setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		titleText.setText(title);
		messageText.setText(message);
		closeButton.setOnClickListener(closeButtonListener);
		// In one-button mode this is null, which clears any listener on the hidden OK button.
		okButton.setOnClickListener(okButtonListener);
		
		return dialog;
    }

	/**
	 * Does nothing when no dialog was built or it is already hidden. The reference is kept, so
	 * isAlertShowing then returns false.
	 */
	public void dismissAlert() {
		if (dialog!= null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Dismisses only when the given context is the one that built the current dialog, so one
	 * screen cannot close another screen's alert. The context must be non-null, because equals is
	 * called on it.
	 */
	public void destroyAlertDialog(Context context) {
		if (dialog!= null && context.equals(this.context)) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
	public boolean isAlertShowing(){
		return dialog!=null && dialog.isShowing();
	}
	
	
}
