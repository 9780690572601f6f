package com.ef.evc2015.mybooking;

/**
 * Delegate for class survey.
 */
interface ClassSurveyDelegate extends ClassHostDelegate {

    boolean isClassSurveyDismissed(String classId, int previousItemId);

    void setLastDismissedClassId(String classId, int dismissedId);

    /**
     * Two overloads: open a survey by URL, or by school, booking and item.
     */
    void doEnterSurvey(String url);

    void doEnterSurvey(int schoolId, String bookingId, int itemId, String itemType);


}
