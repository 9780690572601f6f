/*
 * Holds one notification's content, level, behavior flags and actions. It is either built field by
 * field in code or parsed from a Gson map, and parsed ones are typed as web notifications. Each
 * instance gets a fresh random id and creation time, which NotificationManager uses to find it and
 * to break ties when ranking by level. Actions are stored as NotificationAction objects.
 */
package com.ef.evc.classroom.notifications;

import android.view.View;

import com.ef.evc.classroom.language.LanguageService;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Class for Notifications.
 */

public class Notification {
    /**
     * Random for each instance; NotificationManager finds and removes notifications by this id,
     * ignoring case.
     */
    public String notificationId = UUID.randomUUID().toString();
    public String message;
    /**
     * One of the NotificationLevel values; the higher value wins when NotificationManager picks
     * what to show.
     */
    public int level;
    public boolean dismissible;
    public String callBack;
    public boolean block;
    public boolean exclusive;
    public ArrayList actions;
    public ArrayList webActions;
    public ArrayList mobileActions;
    /**
     * Among notifications of equal level, NotificationManager shows the newest one, judged by this
     * time.
     */
    public Date generationTime = new Date();
    public NotificationDismissBlock dismissBlock;
    public NotificationActionBlock actionBlock;
    public NotificationType notificationType;
    public View parentView;
    /**
     * Centered by default.
     */
    public int textAlignment = View.TEXT_ALIGNMENT_CENTER;

    public Notification() {
    }

    @Override
    public String toString() {
        return "Notification{" +
                "notificationId='" + notificationId + '\'' +
                ", message='" + message + '\'' +
                ", level=" + level +
                ", dismissible=" + dismissible +
                ", callBack='" + callBack + '\'' +
                ", block=" + block +
                ", exclusive=" + exclusive +
                ", actions=" + actions +
                ", mobileActions=" + mobileActions +
                ", webActions=" + webActions +
                ", generationTime=" + generationTime +
                ", dismissBlock=" + dismissBlock +
                ", actionBlock=" + actionBlock +
                ", notificationType=" + notificationType +
                ", parentView=" + parentView +
                '}';
    }

    /**
     * Expects the map Gson produces for a web notification. The boolean keys must be present,
     * since unboxing a missing one throws, and each of the three action keys must hold a list.
     */
    public Notification(LinkedTreeMap data) {
        this();
        this.block = (boolean) data.get("block");
        this.message = (String) data.get("message");
        // numbers in the parsed map are doubles
        double rawLevel = (double) data.get("level");

        // Maps 0, 1 and 2 to info, warning and error; any other value, such as 3 or -1, falls back
        // to info. Fractions are truncated first, so 1.7 counts as warning.
        int level = (int) rawLevel;
        if (level == 1) {
            this.level = NotificationLevel.NOTIFICATION_LEVEL_WARNING;
        } else if (level == 0) {
            this.level = NotificationLevel.NOTIFICATION_LEVEL_INFO;
        } else if (level == 2) {
            this.level = NotificationLevel.NOTIFICATION_LEVEL_ERROR;
        } else {
            this.level = NotificationLevel.NOTIFICATION_LEVEL_INFO; // default case
        }

        this.dismissible = (boolean) data.get("dismissible");
        this.callBack = (String) data.get("callBack");
        this.exclusive = (boolean) data.get("exclusive");

        this.actions = (ArrayList) data.get("actions");
        // The raw list of maps is replaced by the converted action objects.
        this.actions = toActionList(actions);

        this.webActions = (ArrayList) data.get("webActions");
        this.webActions = toActionList(webActions);

        this.mobileActions = (ArrayList) data.get("mobileActions");
        this.mobileActions = toActionList(mobileActions);

        this.notificationType = NotificationType.NotificationTypeWeb;
        this.generationTime = new Date();
    }

    /**
     * Copies each map's "label" and "code" into a NotificationAction and keeps their order; a
     * missing key leaves that field null.
     */
    private ArrayList toActionList(ArrayList<LinkedTreeMap> actions) {
        ArrayList actionList = new ArrayList();

        for (LinkedTreeMap action : actions) {

            String label = (String) action.get("label");
            String code = (String) action.get("code");

            NotificationAction notificationAction = new NotificationAction();
            notificationAction.label = label;
            notificationAction.code = code;

            actionList.add(notificationAction);
        }

        return actionList;
    }

    /**
     * Returns the first mobile action, or null when there are none.
     */
    public NotificationAction getAction() {
        if (mobileActions != null && !mobileActions.isEmpty()) {
            return (NotificationAction) mobileActions.get(0);
        }
        return null;
    }

    public enum NotificationType {
        NotificationTypeNative,
        NotificationTypeWeb,
        NotificationTypeNativeCamera,
        NotificationTypeNativeMicroPhone,
        NotificationTypeNativeNetWork,
        NotificationTypeNativeCellularOnly
    }

    public static class NotificationAction {
        public String label;
        public String code;


        /**
         * Compares the code ignoring case, so "reload_app" also matches.
         */
        public boolean isReloadApp() {
            boolean reloadApp = false;
            if (code.equalsIgnoreCase("RELOAD_APP")) {
                reloadApp = true;
            }
            return reloadApp;
        }

        public boolean isExitApp() {
            boolean exitApp = false;
            if (code.equalsIgnoreCase("EXIT_APP")) {
                exitApp = true;
            }
            return exitApp;
        }

        /**
         * Compares against the localized "SETTINGS" text at call time, so the result follows the
         * current language.
         */
        public boolean isLabelSetting() {
            boolean settingAction = false;
            if (label.equalsIgnoreCase(LanguageService.getInstance().getString("SETTINGS"))) {
                settingAction = true;
            }
            return settingAction;
        }
    }

    /**
     * Higher numbers rank higher in NotificationManager.
     */
    public static class NotificationLevel {
        public static int NOTIFICATION_LEVEL_INFO = 0;
        public static int NOTIFICATION_LEVEL_WARNING = 1;
        public static int NOTIFICATION_LEVEL_ERROR = 2;
    }

    public interface NotificationDismissBlock {
        void call(String notificationId);
    }

    public interface NotificationActionBlock {
        void call(String notificationId, NotificationAction action);
    }
}
