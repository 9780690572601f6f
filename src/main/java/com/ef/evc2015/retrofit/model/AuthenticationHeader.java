/*
 * Builds an immutable three-entry header map from the caller's token and session id, plus the
 * device model name from Utils.getModelName.
 */
package com.ef.evc2015.retrofit.model;

import com.ef.evc2015.utils.Utils;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AuthenticationHeader
{
	public static final String HEADER_token = "X-EF-Token";
	public static final String HEADER_sessionId = "sessionId";
	public static final String HEADER_deviceMode = "deviceMode";

	public static Map<String, String> build(String token, String sessionId)
	{
		// Guava's ImmutableMap.of rejects null values, so a null token or sessionId throws here.
		return ImmutableMap.of(HEADER_token, token,
							   HEADER_sessionId, sessionId,
							   HEADER_deviceMode, Utils.getModelName());
	}
}
