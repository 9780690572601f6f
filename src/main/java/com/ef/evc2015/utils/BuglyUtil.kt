/*
 * Shared string keys used to tag classroom and survey information.
 */
package com.ef.evc2015.utils

val BUGLY_TAG_CLASSROOM = "classroomInfo"
val BUGLY_TAG_SURVEY = "surveyInfo"
