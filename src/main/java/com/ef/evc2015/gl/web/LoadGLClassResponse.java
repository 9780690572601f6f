/*
 * Holds the class-loading result: an error code, a countdown to the next class, a topic, a class
 * awaiting a survey, and whether a tech check is needed. Category describes one class group by
 * service type, level, unit, time window, server and language. Countdown lists these groups split
 * into normal and bilingual arrays. The same Category type is what JoinGLClassRequest sends back
 * as classCategories.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class LoadGLClassResponse {
	public int errorCode;
	public Countdown countdown;
	public ClassForSurvey classForSurvey;
	public boolean requireTechCheck;
	public Topic topic;

	@Keep
	public static class Category {
		public int classGroupId;
		public String serviceType;
		public String serviceSubType;
		public String level;
		public String unit;
		public String partner;
		public String startTime;
		public String endTime;
		public String evcServer;
		public String language;
		public String teachLanguage;
		public String market;

		public Category() {
		}
	}

	@Keep
	public static class Countdown {
		public boolean hasEvcClass;
		public long secondsToClassFreeze;
		public long secondsToClassStart;
		public boolean hasAvailableClass;
		public Category[] normalCategories;
		public Category[] bilingualCategories;

		public Countdown() {
		}
	}

	@Keep
	public static class Topic {
		public String topic;
		public String description;
		public String previewLink;
		public String topicImageUrl;
		public String date;
		public String axisLevel;
		public int topicId;
		public int descriptionBlurb;
		public int topicBlurb;

		public Topic() {
		}
	}

	@Keep
	public static class ClassForSurvey {
		public int classId;
		public int teacherId;
		public String topic;
		public String topicImageUrl;
		public String classStartTime;
		public String surveyName;
		public String teacherName;

		public ClassForSurvey() {
		}
	}
}
