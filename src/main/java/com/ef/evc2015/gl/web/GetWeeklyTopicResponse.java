/*
 * Holds an error code and an array of weekly topics, each with its date, day of week, topic text
 * and preview link.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class GetWeeklyTopicResponse {

    public WeeklyTopic[] topics;
    public int errorCode;

    @Keep
    public static class WeeklyTopic {
        public String date;
        public int dayOfWeek;
        public String topic;
        public String previewLink;
    }
}
