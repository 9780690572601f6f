/*
 * Holds the save request: the class id, survey id and title in surveyResult plus the answer
 * details. @Keep preserves the nested classes so their public field names survive code shrinking.
 */
package com.ef.evc2015.techsurvey;

import android.support.annotation.Keep;

public class TechSurveySaveModel {

    @Keep
    public static class SurveyResult {
        public String classId;
        public int surveyId;
        public String surveyTitle;
    }

    @Keep
    public static class Detail {
        public int key;
        public String value;
        public int order;
        public int type;
    }

    public TechSurveySaveModel.Detail[] detail;
    public SurveyResult surveyResult = new SurveyResult();
}
