package com.ef.evc2015.mybooking;

/**
 * Delegate for class survey.
 */
interface ClassSurveyDelegate extends ClassHostDelegate {

    boolean isClassSurveyDismissed(String classType, int classId);

    void setLastDismissedClassId(String classType, int classId);

    /**
     * Two overloads: open a survey by URL, or by class, teacher and survey name.
     */
    void doEnterSurvey(String url);

    void doEnterSurvey(int classId, String teacherName, int teacherId, String surveyName);


}
