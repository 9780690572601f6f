package com.ef.evc2015.retrofit.model.response;

/**
 * The technical survey of a class: groups of questions with their options.
 */
public class TechSurvey {
    public int errorCode;
    public Survey survey;

    public static class Survey {
        public int surveyId;
        public String title;
        public String text;
        public Groups[] groups;
    }

    public static class Groups {
        public String text;
        public Questions[] questions;
    }

    public static class Questions {
        public int id;
        public String text;
        /**
         * "UserInput" for a free-text question
         */
        public String type;
        public Options[] options;
    }

    public static class Options {
        public int id;
        public String text;
        /**
         * set on the client when the user ticks the option
         */
        public boolean checked;
    }

    @Override
    public String toString() {
        return "TechSurvey{errorCode=" + errorCode + ", surveyId=" + (survey == null ? null : survey.surveyId)
                + ", title=" + (survey == null ? null : survey.title)
                + ", groups=" + (survey == null || survey.groups == null ? 0 : survey.groups.length) + '}';
    }
}
