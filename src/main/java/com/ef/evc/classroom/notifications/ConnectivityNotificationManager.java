/*
 * Keeps at most one connectivity notification posted. The choice depends on whether the app is
 * online, whether Wi-Fi is active and the only-Wi-Fi preference. Each new notice first removes the
 * one this class posted before, through the NotificationManager reached via the handler.
 * currentNotification tracks that posted notice so that later checks can remove it.
 */
package com.ef.evc.classroom.notifications;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.language.LanguageService;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.service.ServiceProvider;

import java.util.Date;

public class ConnectivityNotificationManager {


    private NotificationHandler handler;
    private boolean showWhenOffline;

    private boolean dismissibleNoWifi;

    /**
     * Only the notice this instance posted; other notifications held by the NotificationManager
     * are not touched.
     */
    Notification currentNotification;

    public ConnectivityNotificationManager(NotificationHandler handler) {
        // By default no offline notice is shown, and the no-Wi-Fi notice can be dismissed.
        this(handler, false, true);
    }

    public ConnectivityNotificationManager(NotificationHandler handler,
                                           boolean showWhenOffline,
                                           boolean dismissibleNoWifi) {
        this.handler = handler;
        this.showWhenOffline = showWhenOffline;
        this.dismissibleNoWifi = dismissibleNoWifi;
    }


    /**
     * Handles three cases. When offline, it shows the offline notice only if showWhenOffline is
     * set, and otherwise removes any notice. When online without Wi-Fi, it shows the no-Wi-Fi
     * notice only if the only-Wi-Fi preference is on. When online on Wi-Fi, it removes any notice.
     */
    public void checkNetworkReachability() {

        if (!ServiceProvider.getConnectivityService().isAppOnline()) {
            if (showWhenOffline) {

                showOfflineNotification();
            } else {
                removeCurrentNotification();
            }
        } else if(ServiceProvider.getConnectivityService().isAppOnline() && !isWifiConnected()) {
            if (AppPreference.getInstance().isOnlyWifi()) {
                displayNoWifiNotification();

             }else {
                removeCurrentNotification();
            }
        }else {
            removeCurrentNotification();
        }
    }

    private void showOfflineNotification() {
        if (currentNotification != null) {

            handler.getNotificationManager().removeNotificationWithNotificationId(currentNotification.notificationId);
            currentNotification = null;
        }

        Notification notification;

        {
            notification = new Notification();
            notification.notificationType = Notification.NotificationType.NotificationTypeNativeNetWork;
            notification.level = Notification.NotificationLevel.NOTIFICATION_LEVEL_ERROR;
            // Not dismissible and marked blocking; this class removes it only through
            // removeCurrentNotification or by replacing it with another notice.
            notification.dismissible = false;
            notification.block = true;
            notification.message = LanguageService.getInstance().getString("NETWORK_NOT_CONNECTED");
            notification.actions = PopupNotifications.getSettingAction();
            notification.generationTime = new Date();

            currentNotification = notification;

            handler.showNotification(notification);
        }
    }

    public void displayNoWifiNotification() {

        // The previous notice is removed even when the preference check below then shows nothing,
        // so calling this with only-Wi-Fi off just clears any posted notice.
        if (currentNotification != null) {
            // remove old if it is showing
            handler.getNotificationManager().removeNotificationWithNotificationId(currentNotification.notificationId);
            currentNotification = null;
        }

        if(AppPreference.getInstance().isOnlyWifi()) {

            Notification notification;

            {
                notification = new Notification();
                notification.notificationType = Notification.NotificationType.NotificationTypeNativeCellularOnly;
                notification.level = Notification.NotificationLevel.NOTIFICATION_LEVEL_ERROR;
                // Whether it can be dismissed comes from the constructor flag.
                notification.dismissible = dismissibleNoWifi;
                notification.message = LanguageService.getInstance().getString("NETWORK_IS_CELLULAR");
                notification.generationTime = new Date();
                notification.actions = PopupNotifications.getSettingAction();
                currentNotification = notification;

                handler.showNotification(notification);
            }
        }
    }

    public void removeCurrentNotification() {
        if (currentNotification != null) {
            handler.getNotificationManager()
                    .removeNotificationWithNotificationId(currentNotification.notificationId);

            currentNotification = null;

        }
    }

    boolean isWifiConnected() {

        return Utils.isWifiActive(ClassroomContext.getApplicationContext());
    }

    /**
     * Reports the active connection as "Wifi", "Cellular" or "Offline"; any online connection
     * other than Wi-Fi counts as cellular.
     */
    public static String getActiveNetWork(){
        ServiceProvider.getConnectivityService().getConnectivityState();
        if(ServiceProvider.getConnectivityService().isAppOnline()){
            if(Utils.isWifiActive(ClassroomContext.getApplicationContext())){
                return "Wifi";
            }else{
                return "Cellular";
            }
        }
        return "Offline";
    }
}
