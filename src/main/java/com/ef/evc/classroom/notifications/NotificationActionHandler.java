/*
 * Receives a chosen notification action and that notification's id.
 */
package com.ef.evc.classroom.notifications;

/**
 * Listener for notification actions.
 */

public interface NotificationActionHandler {
    void onActionHandle(Notification.NotificationAction action,String notificationId);
}
