/*
 * Gathers what is sent when joining a class: identity fields copied from the current user's
 * bootstrap context, tech-check results, app and display flags, the course, and the chosen class
 * categories. Instances come from the static build method, which always starts with isUpdate
 * false; setIsUpdate can change it afterwards.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.user.User;

@Keep
public class JoinGLClassRequest {
    String userName;
    String gender;
    String partnerCode;
    String countryCode;
    boolean isUpdate;
    boolean techCheckPassed;
    int techCheckResult;
    String appName;
    boolean videoDisplay;
    /**
     * Boxed, unlike the other flags, so callers can pass null as well as true or false.
     */
    Boolean needRecord;

    public GetGLContextResponse.StudentCourse studentCourse;
    public LoadGLClassResponse.Category[] classCategories;

    public static JoinGLClassRequest build(
            GetGLContextResponse.StudentCourse studentCourse,
            LoadGLClassResponse.Category[] classCategories,
            boolean techCheckPassed,
            int techCheckResult,
            String appName,
            boolean videoDisplay,
            Boolean needRecord
    ) {
        JoinGLClassRequest request = new JoinGLClassRequest();
        // Needs a finished bootstrap, because the user context is read from the current user's
        // bootstrap response. If that response is null, this dereference throws
        // NullPointerException.
        BootstrapResponse.UserContext userContext =
                User.getCurrentUser().bootstrapResponse.userContext;
        request.userName = userContext.userName;
        request.gender = userContext.gender;
        request.partnerCode = userContext.partnerCode;
        request.countryCode = userContext.countryCode;
        request.isUpdate = false;
        request.techCheckPassed = techCheckPassed;
        request.techCheckResult = techCheckResult;
        request.appName = appName;
        request.videoDisplay = videoDisplay;
        request.needRecord = needRecord;
        request.studentCourse = studentCourse;
        request.classCategories = classCategories;
        return request;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}
