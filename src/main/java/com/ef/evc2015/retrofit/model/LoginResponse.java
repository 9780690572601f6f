/*
 * Holds login results, filled either field by field after the public no-argument constructor or
 * from a JWT through createInstanceByJwt. The JWT path splits one claim into token and session id
 * and copies two other claims. It leaves errorCode at 0 and evcServerCode and idToken null.
 */
package com.ef.evc2015.retrofit.model;

import android.support.annotation.Keep;
import android.util.Base64;

import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;

import java.util.List;

@Keep
public class LoginResponse
{
	public int errorCode;

	public String token;

	public String sessionId;

	public String dataStore;

	public String memberId;

	public String evcServerCode;

	public String idToken;

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}

	// JWT Payload
	private static final int TOKEN_INDEX = 0;
	private static final int SESSION_ID_INDEX = 1;
	private static final String ACCOUNT_DATA_STORE = "external_et_ds";
	private static final String MEMBER_ID = "external_sub";
	private static final String TOKEN_SESSION_ID = "external_access_token";
	private static final String SPLIT_SIGNAL = ":";

	public static LoginResponse createInstanceByJwt(JWT jwt)
	{
		return new LoginResponse(jwt);
	}

	public LoginResponse()
	{

	}

	private LoginResponse(JWT jwt)
	{
		// The claim holds Base64 text of the form token:sessionId, turned into a String with the
		// platform default charset. Example: decoded "abc:123" gives token "abc" and sessionId
		// "123"; any parts after a second colon are dropped, and text with no colon throws
		// ArrayIndexOutOfBoundsException on index 1.
		String tokenString = new String(Base64.decode(jwt.getClaim(TOKEN_SESSION_ID).asString(), Base64.DEFAULT));

		token = tokenString.split(SPLIT_SIGNAL)[TOKEN_INDEX];
		sessionId = tokenString.split(SPLIT_SIGNAL)[SESSION_ID_INDEX];

		dataStore = jwt.getClaim(ACCOUNT_DATA_STORE).asString();
		memberId = jwt.getClaim(MEMBER_ID).asString();
	}

	public static class LoginPayload
	{
		public String sub;
		public List<LoginToken> tokens;
	}

	public static class LoginToken
	{
		public String value;
		public int version;
	}
}
