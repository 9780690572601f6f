/*
 * Carries login credentials, optionally with platform and device type; the two-argument
 * constructor leaves both of those null, and @Keep keeps the fields from shrinking.
 */
package com.ef.evc2015.retrofit.model;

import android.support.annotation.Keep;

@Keep
public class LoginRequest
{
	String userName;

	String password;

	String platform;

	String deviceType;

	public LoginRequest(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public LoginRequest(String userName, String password, String platform, String deviceType)
	{
		this.userName = userName;
		this.password = password;
		this.platform = platform;
		this.deviceType = deviceType;
	}
}
