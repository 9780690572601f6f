/*
 * Posts notifications and exposes the NotificationManager used to remove them.
 */
package com.ef.evc.classroom.notifications;

public interface NotificationHandler {
    void showNotification(Notification notification);

    NotificationManager getNotificationManager();
}
