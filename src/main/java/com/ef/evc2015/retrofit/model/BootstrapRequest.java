/*
 * Carries a token and session id; @Keep keeps these fields from being removed by code shrinking.
 */
package com.ef.evc2015.retrofit.model;

import android.support.annotation.Keep;

@Keep
public class BootstrapRequest
{
	String token;
	String sessionId;

	public BootstrapRequest(String token, String sessionId)
	{
		this.token = token;
		this.sessionId = sessionId;
	}
}
