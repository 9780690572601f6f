/*
 * Holds a join result whose errorCode is compared with the named constants, where 0 means success,
 * alongside class, teacher and access values.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class JoinGLClassResponse {

	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_WAITING_SEAT = 100;
	public static final int ERROR_CODE_CLASS_NOT_STARTED = 2001;
	public static final int ERROR_CODE_NO_SEAT = 2002;

	public int teacherId;
	public int classId;
	public int errorCode;
	public String attendanceToken;
	public String accessKey;
}
