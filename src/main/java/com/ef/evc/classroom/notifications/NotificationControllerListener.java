/*
 * View side that NotificationManager calls to show or dismiss notifications.
 */
package com.ef.evc.classroom.notifications;

public interface NotificationControllerListener {
    public void showNotification(Notification notification);
    public void dismissNotification();
}
