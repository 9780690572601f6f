/*
 * Shows one notification banner either inside an existing view hierarchy or in a PopupWindow, and
 * passes its button taps to a Listener. The two-argument constructor binds to a supplied root view
 * and works by toggling visibility. create(Activity) instead inflates its own layout and wraps it
 * in a popup dropped below a view set with setAnchor. showNotification stores the Notification,
 * picks the cellular-only layout or a styled message layout, sets the text and calls show;
 * dismissNotification and autoDismiss hide it again. The created flag set at construction decides
 * which path each show, dismiss and resize step takes.
 */
package com.ef.evc.classroom.notifications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ef.evc.classroom.R;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.language.LanguageService;
import com.ef.evc.classroom.logs.Logger;

import java.util.ArrayList;

public class PopupNotifications implements NotificationControllerListener {
    private static final String TAG = "PopupNotifications";

    /**
     * Severity levels compared against Notification.level in applyNotificationStyle; any other
     * level value leaves the colours from the previous call in place.
     */
    public static final int NOTIFICATIONS_INFO = 0;
    public static final int NOTIFICATIONS_WARNING = 1;
    public static final int NOTIFICATIONS_ERROR = 2;
    /**
     * Only assigned in create, so it stays null when the view-based constructor is used; code that
     * touches it first checks the created flag.
     */
    PopupWindow popupWindow;
    View rootView;
    View backgroundView;
    View notificationLayout;
    View wifiOnlyLayout;
    TextView messageText;
    View closeButton;
    View closeButtonWhite;
    TextView okButton;
    TextView settingButton;

    /**
     * Required before show in popup mode; show throws when it is still null.
     */
    View anchorView;
    View useCellularView;

    Activity activity;

    /**
     * False for the view-based constructor and true after create; it selects visibility toggling
     * or PopupWindow handling.
     */
    private boolean created = false;
    private Animation showAnimation;
    private Animation hideAnimation;

    private Listener listener;

    /**
     * Last notification passed to showNotification. While it is null, the OK button dismisses on
     * click and styling falls back to the non-blocking layout.
     */
    private Notification notification;

    private Context appContext;

    /**
     * The views stay unset until create(Activity) is called, so call that before anything else.
     */
    public PopupNotifications() {
    }

    /**
     * Embedded mode: the given root view must already contain every view id that initViews looks
     * up, and only the application context is kept.
     */
    public PopupNotifications(Context context, View rootView) {
        this.rootView = rootView;
        created = false;
        this.appContext = context.getApplicationContext();
        initViews();
    }

    /**
     * Switches to popup mode: inflates the notification layout without a parent, wires its
     * buttons, and wraps it in a full-width, content-height PopupWindow. In this mode the window's
     * dismiss listener is the one place that reports onDismiss, which is why the close-button
     * handler skips it when created is true. Returns this so the call can be chained with
     * setListener and setAnchor.
     */
    public PopupNotifications create(Activity activity) {
        created = true;

        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        rootView = LayoutInflater.from(activity).inflate(R.layout.evc_classroom_popup_notification_view, null);
        initViews();

        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // This background is replaced a few lines below by a ShapeDrawable, which is the one the
        // window keeps.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ShapeDrawable());
        // Consume touches that land outside the popup
        popupWindow
                .setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return (event.getAction() == MotionEvent.ACTION_OUTSIDE);
                    }
                });
        return this;
    }


    /**
     * Hides the notification first, then reports the dismissal to the listener. In popup mode the
     * window's dismiss listener reports it instead.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissNotification();
            if (!created && listener != null) {
                listener.onDismiss();
            }
        }
    };

    /**
     * Shared by the OK and settings buttons. It hides the view only when no Notification has been
     * stored; otherwise the notification stays up and the listener decides what the action does.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (notification == null) {
                dismissNotification();
            }
            if (listener != null) {
                listener.onClickOK(v);
            }
        }
    };


    /**
     * Looks up every button and text view under rootView and attaches the click handlers, so
     * rootView must be set first. It ends by applying the info style, which falls back to the
     * non-blocking layout while no notification is stored.
     */
    private void initViews() {

        okButton = (TextView) rootView.findViewById(R.id.notificationOKButton);

        backgroundView = rootView.findViewById(R.id.notification_background);
        notificationLayout = rootView.findViewById(R.id.notification_layout);
        wifiOnlyLayout = rootView.findViewById(R.id.wifionly_layout);
        messageText = (TextView) rootView.findViewById(R.id.notificationText);
        closeButton = rootView.findViewById(R.id.close_button);
        settingButton = (TextView) rootView.findViewById(R.id.setting);
        useCellularView = rootView.findViewById(R.id.use_cellular);
        closeButtonWhite = rootView.findViewById(R.id.close_button_white);

        closeButtonWhite.setOnClickListener(dismissClickListener);
        okButton.setOnClickListener(okClickListener);
        settingButton.setOnClickListener(okClickListener);
        closeButton.setOnClickListener(dismissClickListener);
        // The use-cellular choice hides the notification before telling the listener, in both
        // modes.
        useCellularView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNotification();
                if (listener != null) {
                    listener.onUseCellular();
                }
            }
        });
        applyInfoStyle();
    }


    /**
     * Schedules dismissNotification on rootView after millis. It hides whatever is showing at that
     * moment, even if a later notification has replaced the one current when this was called.
     */
    public void autoDismiss(long millis) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {

                dismissNotification();
            }
        }, millis);
    }

    public PopupNotifications setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public PopupNotifications setNotificationText(String notificationText) {
        messageText.setText(notificationText);
        return this;
    }

    public PopupNotifications setAnchor(View anchor) {
        this.anchorView = anchor;
        return this;
    }

    /**
     * In embedded mode the root view is brought to the front, and its parent is asked to re-layout
     * so that the new stacking order and any height set on its layout params are applied; then the
     * view is made visible. In popup mode the window drops down below the anchor view, and an
     * exception is thrown if no anchor has been set.
     */
    public PopupNotifications show() throws Exception {
        if (!created) {
            rootView.bringToFront();
            if (rootView.getParent() != null) {
                rootView.getParent().requestLayout();
            }
            rootView.setVisibility(View.VISIBLE);
            return this;
        }

        if (anchorView == null) {
            throw new Exception("The anchor view is null, should call setAnchor first.");
        }
        popupWindow.showAsDropDown(anchorView);
        Utils.setFullScreen(anchorView);
        return this;
    }

    private void applyInfoStyle() {
        applyNotificationStyle(NOTIFICATIONS_INFO, View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * Colours the message, background and OK button by level. When a Notification is stored, it
     * sizes the view by the block flag, shows the OK button only if there are actions and labels
     * it from the first one, and shows both close buttons only if the notification is dismissible.
     * Example: a warning with block=true, one reload action and dismissible=false gets warning
     * colours, a full-height dimmed background, an OK button reading the REFRESH string and no
     * close buttons.
     */
    private void applyNotificationStyle(int level, int textAlignment) {
        if (level == NOTIFICATIONS_INFO) {
            messageText.setTextColor(messageText.getResources().getColor(R.color.notification_color_info));
            notificationLayout.setBackgroundColor(rootView.getResources().getColor(R.color.notification_color_info_background));
            okButton.setTextColor(okButton.getResources().getColor(R.color.notification_color_info_ok_button_text));
            okButton.setBackgroundResource(R.drawable.notification_button_info_background);
        } else if (level == NOTIFICATIONS_WARNING) {
            messageText.setTextColor(messageText.getResources().getColor(R.color.notification_color_warning));
            notificationLayout.setBackgroundColor(rootView.getResources().getColor(R.color.notification_color_warning_background));
            okButton.setTextColor(okButton.getResources().getColor(R.color.notification_color_warning_ok_button_text));
            okButton.setBackgroundResource(R.drawable.notification_button_warning_background);
        } else if (level == NOTIFICATIONS_ERROR) {
            messageText.setTextColor(messageText.getResources().getColor(R.color.notification_color_error));
            notificationLayout.setBackgroundColor(rootView.getResources().getColor(R.color.notification_color_error_background));
            okButton.setTextColor(okButton.getResources().getColor(R.color.notification_color_error_ok_button_text));
            okButton.setBackgroundResource(R.drawable.notification_button_error_background);
        }
        messageText.setTextAlignment(textAlignment);
        if (notification != null) {
            if (notification.block) {
                applyBlockingLayout();
            } else {
                applyNonBlockingLayout();
            }

            if (notification.actions != null && notification.actions.size() > 0) {
                okButton.setVisibility(View.VISIBLE);
                // Only the first action sets the label. An action that is none of settings, reload
                // or exit leaves the text from the layout or from an earlier notification.
                Notification.NotificationAction action = (Notification.NotificationAction) notification.actions.get(0);
                if (action != null) {
                    if (action.isLabelSetting()) {
                        okButton.setText(LanguageService.getInstance().getString("SETTINGS"));
                    } else if (action.isReloadApp()) {
                        okButton.setText(LanguageService.getInstance().getString("REFRESH"));
                    } else if (action.isExitApp()) {
                        okButton.setText(LanguageService.getInstance().getString("EXIT"));
                    }
                }
            } else {
                okButton.setVisibility(View.GONE);
            }
            if (notification.dismissible) {
                closeButton.setVisibility(View.VISIBLE);
                closeButtonWhite.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
                closeButtonWhite.setVisibility(View.GONE);

            }
        } else {
            applyNonBlockingLayout();
        }
    }

    /**
     * Shows the dimmed background and stretches the notification to full height so that it covers
     * the screen, then hides the soft keyboard from rootView's window.
     */
    private void applyBlockingLayout() {
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundResource(R.color.evc_fix_notification_background);
        if (!created) {
            // Only the height field is changed here; the layout request in show applies it.
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Hides the dimmed background and shrinks the view back to content height, undoing
     * applyBlockingLayout.
     */
    private void applyNonBlockingLayout() {
        backgroundView.setVisibility(View.GONE);
        if (!created) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A cellular-only notification swaps in the wifi-only layout, honours dismissible only through
     * the white close button, and always blocks. The black background set after
     * applyBlockingLayout overrides the colour resource that method applied, so the order matters.
     * Any other type gets the styled message layout. Exceptions, such as the missing-anchor one
     * from show, are caught and printed, so callers never see them.
     */
    @Override
    public void showNotification(Notification notification) {
        try {
            this.notification = notification;
            if (notification.notificationType.equals(Notification.NotificationType.NotificationTypeNativeCellularOnly)) {
                notificationLayout.setVisibility(View.GONE);
                wifiOnlyLayout.setVisibility(View.VISIBLE);
                if (notification.dismissible) {
                    closeButtonWhite.setVisibility(View.VISIBLE);
                } else {
                    closeButtonWhite.setVisibility(View.GONE);
                }
                applyBlockingLayout();
                backgroundView.setBackgroundColor(Color.BLACK);
            } else {
                notificationLayout.setVisibility(View.VISIBLE);
                wifiOnlyLayout.setVisibility(View.GONE);
                applyNotificationStyle(notification.level, notification.textAlignment);
                Logger.d(TAG, "showNotification, isShown = " + messageText.isShown());
            }
            setNotificationText(notification.message).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the view is on screen or marked visible. In popup mode PopupWindow.dismiss
     * then fires the window's dismiss listener, which reports onDismiss.
     */
    @Override
    public void dismissNotification() {
        if (rootView.isShown() || rootView.getVisibility() == View.VISIBLE) {
            if (!created) {
                rootView.setVisibility(View.GONE);
            } else {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Receives taps on OK or settings (onClickOK gets the tapped view), dismissals, and the
     * use-cellular choice.
     */
    public interface Listener {
        public void onClickOK(View v);

        public void onDismiss();

        public void onUseCellular();
    }

    /**
     * One action whose label and code are both the translated SETTINGS string.
     */
    public static ArrayList getSettingAction() {
        return getActions(LanguageService.getInstance().getString("SETTINGS"), LanguageService.getInstance().getString("SETTINGS"));
    }

    /**
     * Builds a raw list holding exactly one NotificationAction, the shape applyNotificationStyle
     * reads its first element from.
     */
    public static ArrayList getActions(String label, String code) {
        ArrayList actions = new ArrayList();
        Notification.NotificationAction action = new Notification.NotificationAction();
        action.label = label;
        action.code = code;
        actions.add(action);
        return actions;
    }

    /**
     * Drops the activity and animation references; the popup window, views and listener are left
     * as they are.
     */
    public void onDestroy() {
        activity = null;
        showAnimation = null;
        hideAnimation = null;
    }
}
