/*
 * Update body nested three levels deep. A component token comes with an array of per-component
 * infos, each info names a component code with an array of actions, and each action pairs a name
 * with arguments.
 */
package com.ef.evc.sdk.api.meeting.update;

import android.support.annotation.Keep;

@Keep
public class UpdateRequest {
    @Keep
    public static class UpdateAction {
        public String actionName;
        /**
         * Typed Object, so each action can carry arguments of its own shape.
         */
        public Object actionArguments;

        public UpdateAction(String actionName, Object actionArguments) {
            this.actionName = actionName;
            this.actionArguments = actionArguments;
        }
    }

    @Keep
    public static class MeetingComponentUpdateInfo {
        public String componentCode;
        public UpdateAction[] updateActions;

        public MeetingComponentUpdateInfo(String componentCode, UpdateAction[] updateActions) {
            this.componentCode = componentCode;
            this.updateActions = updateActions;
        }
    }

    /**
     * Identifies the target component. componentUpdateInfo lists the changes for the component
     * codes it names.
     */
    public String componentToken;
    public MeetingComponentUpdateInfo[] componentUpdateInfo;

    public UpdateRequest(String componentToken, MeetingComponentUpdateInfo[] componentUpdateInfo) {
        this.componentToken = componentToken;
        this.componentUpdateInfo = componentUpdateInfo;
    }
}
