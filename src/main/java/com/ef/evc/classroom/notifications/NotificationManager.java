/*
 * Holds a list of pending notifications and shows one at a time. Whenever it shows, it picks the
 * top-ranked one: highest level first, then the newest generation time. Adding or removing a
 * notification re-ranks the list. Showing first dismisses the current notification through the
 * controller listener, then shows the new one and reports an analytics state. Exclusive
 * notifications clear the list and block non-exclusive ones while they are on screen.
 */
package com.ef.evc.classroom.notifications;

import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.tracking.AdobeTrackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Notifications manager.
 */

public class NotificationManager {
    private static final String TAG = NotificationManager.class.getSimpleName();
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * The notification on screen, which stays in the list until it is removed; null when nothing
     * is shown.
     */
    Notification currentNotification;
    /**
     * May be null; state is then still kept, but nothing is drawn.
     */
    NotificationControllerListener controllerListener;

    public void setNotificationControllerListener(NotificationControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    public void removeNotificationWithNotificationId(String notificationId) {
        Iterator<Notification> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            Notification item = iterator.next();
            // Removes only the first match, comparing ids ignoring case. Breaking right after
            // removing through the list avoids advancing the iterator over a modified list.
            if (item.notificationId.equalsIgnoreCase(notificationId)) {
                notifications.remove(item);
                break;
            }
        }

        // Only removing the shown notification changes the screen; the next top-ranked
        // notification, if any, is then shown.
        if ((currentNotification != null) && currentNotification.notificationId.equalsIgnoreCase(notificationId)) {
            dismissCurrentNotification();
            showTopNotification();
        }
    }

    public void displayNotification(Notification notification) {

        // While an exclusive notification is shown, non-exclusive ones are dropped, not queued.
        if ((currentNotification != null) && currentNotification.exclusive) {
            if (!notification.exclusive) {
                return;
            }
        }

        // An exclusive notification clears the list, dismissing whatever is shown, before it is
        // added itself.
        if (notification.exclusive) {
            removeAllNotification();
        }

        notifications.add(notification);
        // The top is picked again after each add, so a lower-ranked or older notification waits
        // behind the current one. If the current one is still on top, it is dismissed and shown
        // again.
        showTopNotification();
    }

    private void showTopNotification() {
        Notification topNotification = pickHighestPriority();
        if (topNotification != null) {
            showNotificationView(topNotification);
        }
    }

    /**
     * Dismisses any shown notification before showing the new one, so the listener gets a dismiss
     * before each show while something is on screen.
     */
    private void showNotificationView(Notification notification) {

        if (notification == null) {
            return;
        }

        if (currentNotification != null) {
            // remove old view if it is showing
            dismissCurrentNotification();
        }
        Logger.i(TAG, "showNotification " + notification.notificationId);
        if (controllerListener != null) {
            controllerListener.showNotification(notification);
        }
        currentNotification = notification;
        // A notification whose first action exits the app is tracked under a separate state.
        String analyticState = "state.notification";
        if(currentNotification.actions != null && currentNotification.actions.size() > 0 && ((Notification.NotificationAction) currentNotification.actions.get(0)).isExitApp()){
            analyticState = "state.exitnotification";
        }
        AdobeTrackManager.getInstance().trackState(analyticState);
    }

    /**
     * Does not remove the notification from the list; callers that want it gone remove it
     * themselves.
     */
    void dismissCurrentNotification() {
        if (currentNotification != null) {
            Logger.i(TAG, "dismissCurrentNotificationView " + currentNotification.notificationId);
            if (controllerListener != null) {
                controllerListener.dismissNotification();
            }
            currentNotification = null;
        }


    }

    public void onDestroy() {

        Logger.i(TAG, "onDestroy");
        dismissCurrentNotification();
        notifications.clear();

        currentNotification = null;
    }

    /**
     * Loops over a copy so that entries can be removed from the list during the loop. Only web
     * notifications are removed, and then the top remaining one is shown, which also shows the
     * current one again if it survived.
     */
    public void removeAllWebNotification() {
        if ((notifications != null) && (notifications.size() != 0)) {

            ArrayList<Notification> notificationsCopy = new ArrayList<>();
            notificationsCopy.addAll(notifications);
            for (Notification notification : notificationsCopy) {
                if (notification.notificationType == Notification.NotificationType.NotificationTypeWeb) {
                    notifications.remove(notification);
                    if ((currentNotification != null) && currentNotification.notificationId.equalsIgnoreCase(notification.notificationId)) {
                        dismissCurrentNotification();

                    }
                }
            }
            showTopNotification();
        }

    }

    /**
     * Unlike removeAllWebNotification, nothing is shown afterwards, so the screen is left empty.
     */
    public void removeAllNotification() {
        if ((notifications != null) && (notifications.size() != 0)) {

            ArrayList<Notification> notificationsCopy = new ArrayList<>();
            notificationsCopy.addAll(notifications);
            for (Notification notification : notificationsCopy) {
                notifications.remove(notification);
                if ((currentNotification != null) && currentNotification.notificationId.equalsIgnoreCase(notification.notificationId)) {
                    dismissCurrentNotification();
                }
            }
        }
    }

    public Notification getCurrentNotification() {
        return currentNotification;
    }

    /**
     * Sorts ascending by level, then by generation time, and takes the last entry, so the highest
     * level wins and, within that level, the newest. Example: an earlier error beats a later
     * warning, and between warnings made at 10 s and 12 s the one from 12 s wins.
     */
    private Notification pickHighestPriority() {
        if (notifications.size() == 0) {
            return null;
        }

        Notification[] sortedNotifications = new Notification[notifications.size()];

        sortedNotifications = notifications.toArray(sortedNotifications);

        Arrays.sort(sortedNotifications, new Comparator() {

            public int compare(Object object1, Object object2) {
                return compareNotifications((Notification) object1, (Notification) object2);
            }

            public int compareNotifications(Notification p1, Notification p2) {

                return p1.level != p2.level ? p1.level - p2.level : p1.level == p2.level
                        && p1.generationTime.getTime() != p2.generationTime.getTime() ?
                        (int) (p1.generationTime.getTime() - p2.generationTime.getTime()) :
                        (int) (p2.generationTime.getTime() - p1.generationTime.getTime());
            }
        });

        return sortedNotifications[sortedNotifications.length - 1];
    }
}
