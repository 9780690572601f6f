/*
 * Base activity that gives its subclasses three services: connectivity monitoring, popup
 * notifications, and camera and microphone permission checks. Events from the connectivity service
 * pass through connectivityStateListener, which refreshes reachability, detects an
 * offline-to-online change and then calls the overridable hooks. Notifications go through a
 * NotificationManager whose popup view is wired in initNotificationManager, and that method must
 * run before any notification method is used. Permission checks use a PermissionHelper created in
 * onCreate. A failed check opens a tips dialog that links to system settings, and onResume and
 * onActivityResult check again so the dialog can close once access is granted.
 */
package com.ef.evc.classroom.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.common.PermissionHelper;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.dialogs.EvcDialogBase;
import com.ef.evc.classroom.dialogs.IDialogListener;
import com.ef.evc.classroom.localization.BlurbEnum;
import com.ef.evc.classroom.localization.TextProvider;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.notifications.ConnectivityNotificationManager;
import com.ef.evc.classroom.notifications.IConnectivityChangeListener;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.notifications.NotificationActionHandler;
import com.ef.evc.classroom.notifications.NotificationHandler;
import com.ef.evc.classroom.notifications.NotificationManager;
import com.ef.evc.classroom.notifications.PopupNotifications;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.service.ConnectivityStateEvent;
import com.ef.evc.classroom.service.IConnectivityService;
import com.ef.evc.classroom.service.ServiceProvider;
import com.ef.evc.classroom.tracking.AdobeTrackManager;

import java.security.InvalidParameterException;

public class BaseActivity extends FragmentActivity implements IConnectivityChangeListener,
        NotificationHandler {
    private final String logTag = BaseActivity.class.getName();
    /**
     * Set just before a settings screen is opened from a notification. Nothing in this class
     * clears it, so subclasses that read it decide when to reset it.
     */
    protected boolean isSettingNotification = false;

    // Notification
    protected NotificationManager notificationManager;
    /**
     * Optional. When null, the use-cellular popup action skips the RELOAD_APP dispatch and only
     * removes the notification.
     */
    protected NotificationActionHandler notificationActionHandler;
    /**
     * Created by startMonitorConnectivity. Until then the state listener skips the reachability
     * check.
     */
    private ConnectivityNotificationManager connectivityNotificationManager;

    // Connectivity
    private ConnectivityStateEvent lastConnectivityEvent = null;
    /**
     * Registered with the connectivity service by startMonitorConnectivity and removed by
     * stopMonitoringConnectivity.
     */
    private IConnectivityService.ConnectivityStateEventListener connectivityStateListener = new IConnectivityService.ConnectivityStateEventListener() {

        @Override
        public void onStateChange(ConnectivityStateEvent ce) {
            if (connectivityNotificationManager != null) {
                connectivityNotificationManager.checkNetworkReachability();
            }

            // onReconnectFromOffline2Online fires only when a previous event exists, that event
            // was offline, and the new one is online. The very first event after monitoring starts
            // therefore never triggers it, and an online-to-online event does not trigger it
            // either.
            if (ce.isAppOnline() && lastConnectivityEvent != null) {
                if (!lastConnectivityEvent.isAppOnline()) {
                    //If state is from Offline-Online
                    onReconnectFromOffline2Online();
                }
            }
            // The event is stored before onNetworkChanged runs, so the next event is compared
            // against this one even if the hook throws.
            lastConnectivityEvent = ce;
            onNetworkChanged(ce);
        }
    };

    // Permission Manager
    protected PermissionHelper permissionHelper;
    /**
     * The permission notification, if any, that onDestroy removes from the notification manager.
     */
    protected Notification currentPermissionNotification;
    /**
     * Shown when a permission request fails. While it is showing, onResume checks permissions
     * again and closes it once they are granted.
     */
    private EvcDialogBase permissionTipsDialog;
    /**
     * The single dialog handed out by createEvcDialog. Creating a new one dismisses this one
     * first.
     */
    private EvcDialogBase evcDialog;
    /**
     * Set by the two-argument checkAudioVideoPermission and kept for later calls. It is notified
     * when the user picks "not now" on the tips dialog, or when permissions are found granted
     * after returning from settings.
     */
    private IDialogListener permissionDismissListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because every permission path reads it, so those paths must not run before
        // onCreate.
        permissionHelper = new PermissionHelper();
    }

    /**
     * onNetworkChanged is called when network changed verified by Connectivity Service.
     */
    @Override
    public void onNetworkChanged(ConnectivityStateEvent ce) {
        //trigger by connectivity service, do something when network state change.
    }

    /**
     * Called when the app state goes from offline back to online.
     */
    @Override
    public void onReconnectFromOffline2Online() {
    }

    /**
     * Monitors without an offline popup and with a dismissible no-Wi-Fi notice.
     */
    protected void startMonitorConnectivity() {
        this.startMonitorConnectivity(false);
    }

    protected void startMonitorConnectivity(boolean displayPopupForOffline) {
        this.startMonitorConnectivity(displayPopupForOffline, true);
    }

    protected void startMonitorConnectivity(boolean displayWhenOffline, boolean dismissibleNoWifi) {

        // Each call builds a new notification manager that replaces any earlier one, and then
        // registers the state listener with the service.
        this.connectivityNotificationManager = new ConnectivityNotificationManager(this,
                displayWhenOffline, dismissibleNoWifi);

        ServiceProvider.getConnectivityService().addListener(connectivityStateListener);
        // Asks the service to evaluate connectivity now instead of waiting for the next network
        // change.
        ServiceProvider.getConnectivityService().reevaluateConnectivity();
    }

    protected void stopMonitoringConnectivity() {
        ServiceProvider.getConnectivityService().removeListener(connectivityStateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // findViewById returns null when the layout has no view with id root_view, so
        // Utils.unBindDrawables may receive null here.
        View rootView = findViewById(R.id.root_view);
        Utils.unBindDrawables(rootView);

        // The permission notification is removed only when a notification manager was set up.
        if (currentPermissionNotification != null && notificationManager != null) {
            notificationManager.removeNotificationWithNotificationId(currentPermissionNotification.notificationId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the tips dialog is still up, the user may have changed permissions while away. This
        // check never prompts. On success it dismisses the dialog without calling
        // permissionDismissListener.
        if (permissionTipsDialog!=null && permissionTipsDialog.isShowing()){

            permissionHelper.checkPermissions(this, new ICallback() {
                @Override
                public void onSuccess(Object param) {
                    if (permissionTipsDialog!=null) {
                        permissionTipsDialog.dismiss();
                    }
                }
                @Override
                public void onFailure(Object param) {
                    Logger.d(logTag, "onResume: onFailure");
                }
            });
        }

        // Tracking resumes here and pauses in onPause, so it runs only while this activity is in
        // the foreground.
        AdobeTrackManager.getInstance().resumeTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AdobeTrackManager.getInstance().pauseTracking();
    }

    protected void initNotificationManager(View popupView) {
        // A null view fails at once with InvalidParameterException instead of leaving
        // notificationManager unset.
        if (popupView == null) {
            throw new InvalidParameterException("popupView is null.");
        }
        PopupNotifications popupNotifications = new PopupNotifications(this, popupView);
        popupNotifications.setListener(new PopupNotifications.Listener() {
            @Override
            public void onDismiss() {
                onNotificationDismiss();
            }

            @Override
            public void onUseCellular() {
                // Choosing cellular clears the Wi-Fi-only preference, reports a RELOAD_APP action
                // for the current notification to the action handler, and then removes that
                // notification.
                AppPreference.getInstance().setOnlyWifi(false);

                // Assumes a notification is on display, because its id is used both for the action
                // and for the removal.
                Notification displayingNotification = notificationManager
                        .getCurrentNotification();

                if (notificationActionHandler != null) {
                    Notification.NotificationAction action = new Notification.NotificationAction();
                    action.code = "RELOAD_APP";
                    action.label = "RELOAD_APP";
                    notificationActionHandler.onActionHandle(action,
                            displayingNotification.notificationId);
                }

                notificationManager
                        .removeNotificationWithNotificationId(displayingNotification.notificationId);
            }

            @Override
            public void onClickOK(View view) {
                onNotificationActionClick();
            }
        });

        // The listener callbacks above read this field only when they are invoked later, by which
        // time it has been assigned here.
        notificationManager = new NotificationManager();
        notificationManager.setNotificationControllerListener(popupNotifications);
    }

    protected void onNotificationActionClick() {
        // Only the first action decides the outcome. If it is a settings action, the matching
        // system settings screen opens and actionBlock is skipped. Otherwise actionBlock runs if
        // present. Either way the notification is removed afterwards.
        Notification displayingNotification = notificationManager.getCurrentNotification();
        if (displayingNotification != null) {
            Notification.NotificationAction action = null;
            if (displayingNotification.actions != null && displayingNotification.actions.size() > 0) {
                action = (Notification.NotificationAction) displayingNotification.actions.get(0);
            }

            if (action != null && action.isLabelSetting()) {
                openSettingsForNotification(displayingNotification);
            } else if (displayingNotification.actionBlock != null) {
                displayingNotification.actionBlock.call(displayingNotification.notificationId, displayingNotification.getAction());
            }

            notificationManager.removeNotificationWithNotificationId(displayingNotification.notificationId);
        }
    }

    protected void onNotificationDismiss() {
        // The displayed notification must carry a dismissBlock, which is called before the
        // notification is removed.
        Notification displayingNotification = notificationManager.getCurrentNotification();
        if (displayingNotification != null) {
            displayingNotification.dismissBlock.call(displayingNotification.notificationId);

            notificationManager.removeNotificationWithNotificationId(displayingNotification.notificationId);
        }
    }

    @Override
    public void showNotification(Notification notification) {
        // Requires initNotificationManager to have run, since notificationManager is only assigned
        // there.
        notificationManager.displayNotification(notification);
    }

    @Override
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    private void openSettingsForNotification(Notification currentNotification) {
        AdobeTrackManager.getInstance().trackAction( "action.settingsclick" );

        Intent i;
        // Network and cellular-only notifications open Wi-Fi settings, and every other type opens
        // application settings. For example, a NotificationTypeNativeCellularOnly notification
        // leads to ACTION_WIFI_SETTINGS.
        if (Notification.NotificationType.NotificationTypeNativeNetWork
                .equals(currentNotification.notificationType)
                || Notification.NotificationType.NotificationTypeNativeCellularOnly
                        .equals(currentNotification.notificationType)) {
            i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        } else {
            i = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
        }

        isSettingNotification = true;
        startActivity(i);
    }

    protected String getBlurbString(BlurbEnum blurbEnum) {
        // Uses the enum's string form as the key for localized text.
        return getBlurbString(blurbEnum.toString());
    }

    protected String getBlurbString(String blurbEnum) {
        return TextProvider.getInstance().getString(blurbEnum);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result so the helper can continue its camera-then-audio chain or report the
        // outcome.
        permissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public void checkAudioVideoPermission(final ICallback permissionCallback) {
        // Missing permissions may be requested. If camera or audio ends up denied, the tips dialog
        // is shown before the caller's failure callback runs. The caller's callback may be null.
        permissionHelper.checkAndRequestPermissions(this, new ICallback() {
            @Override
            public void onSuccess(Object param) {
                if (permissionCallback!=null) {
                    permissionCallback.onSuccess(param);
                }
            }

            @Override
            public void onFailure(Object param) {
                showPermissionTipsDialog();
                if (permissionCallback!=null) {
                    permissionCallback.onFailure(param);
                }
            }
        });
    }

    public void checkAudioVideoPermission(ICallback permissionCallback, IDialogListener dismissListener){
        // The listener is stored in a field, so it also applies to later calls of the one-argument
        // overload until it is replaced.
        permissionDismissListener = dismissListener;
        checkAudioVideoPermission(permissionCallback);
    }

    private void showPermissionTipsDialog() {
        // createEvcDialog dismisses any dialog it handed out before, so only one such dialog from
        // this activity is visible at a time.
        permissionTipsDialog = createEvcDialog(this);
        permissionTipsDialog.setIcon(getDrawable(R.drawable.ic_permission_tips))
                .setTitle(getBlurbString(BlurbEnum.PERMISSION_TIPS_TITLE))
                .setMsg(getBlurbString(BlurbEnum.PERMISSION_TIPS_COMMENTS))
                .setPositiveButton(getBlurbString(BlurbEnum.PERMISSION_TIPS_SETTING))
                .setNegativeButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_NOT_NOW))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onNegative(Dialog dialog) {
                        // "Not now" closes the dialog and tells the dismiss listener, if any.
                        dialog.dismiss();
                        if (permissionDismissListener!=null) permissionDismissListener.onDismiss(dialog);
                    }

                    @Override
                    public void onPositive(Dialog dialog) {
                        // Opens the general settings screen without closing the dialog. The result
                        // returns to onActivityResult under REQUEST_CODE_SETTING_PERMISSION, where
                        // the dialog closes only if both permissions are now granted.
                        String action = android.provider.Settings.ACTION_SETTINGS;
                        Intent intent = new Intent(action);
                        startActivityForResult(intent, ClassroomConstants.REQUEST_CODE_SETTING_PERMISSION);
                    }
                })
                .show();
    }

    /**
     * Public so callers can obtain a dialog bound to any context, but it still replaces and
     * dismisses this activity's previous one.
     */
    public EvcDialogBase createEvcDialog(Context context) {
        if (evcDialog != null){
            evcDialog.dismiss();
        }
        evcDialog = ClassroomContext.getEvcDialogProvider().getEvcDialog(context);
        return evcDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks again without prompting. On success it closes the tips dialog and notifies the
        // dismiss listener. On failure it only logs and leaves the dialog open.
        if (requestCode == ClassroomConstants.REQUEST_CODE_SETTING_PERMISSION){
            permissionHelper.checkPermissions(this, new ICallback() {
                @Override
                public void onSuccess(Object param) {
                    if (permissionTipsDialog!=null) {
                        permissionTipsDialog.dismiss();
                        if (permissionDismissListener!=null) permissionDismissListener.onDismiss(permissionTipsDialog);
                    }
                }
                @Override
                public void onFailure(Object param) {
                    Logger.d(logTag, "onActivityResult: onFailure");
                }
            });
        }
    }
}
