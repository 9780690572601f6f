/*
 * Builds the my-bookings page URL and adds timestamps to URLs. getUrl uses url as is when
 * Utils.isAbsoluteUrlPath accepts it, or else sets it as the path on prefixUrl. It then appends
 * twelve query parameters and reads the current User to decide the fragment: NEW_HOUSE accounts
 * get a timestamp and the authentication fragment, and an osd scope gets the login id token. The
 * current user must therefore have its bootstrap and login responses set before getUrl is called.
 */
package com.ef.evc2015.retrofit.model;

import android.net.Uri;
import android.support.annotation.Keep;

import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;

@Keep
public class MyBookingRequest
{

	public static final String KEY_JWT = "jwt";

	public static final String KEY_USERID = "userid";

	public static final String KEY_HAS_ADOBE = "has_adobe";

	public static final String KEY_DEVICE_MODE = "devicemode";

	public static final String KEY_APPNAME = "appname";

	public static final String KEY_COUNTRY_CODE = "countrycode";

	public static final String KEY_CULTURE_CODE = "culturecode";

	public static final String KEY_PARTNER_CODE = "partnercode";

	public static final String KEY_LANGUAGE_CODE = "languagecode";

	public static final String KEY_LNG = "lng";

	public static final String KEY_STUDENT_COUNTRY_CODE = "studentcountrycode";

	public static final String KEY_TRACKING_SESSION_ID = "trackingsessionid";

	private static final String PATH_MY_BOOKING = "/evc/mybookingsmobile";
	public static final String TIME_STAMP = "timestamp";


	public static String getUrl(String prefixUrl, String url, String jwt, String userId, boolean hasAdobe, String deviceMode, String appName, String countryCode, String cultureCode, String partnerCode, String languageCode, String studentCountryCode, String trackingSessionId)
	{
		Uri.Builder uriBuilder;
		if (Utils.isAbsoluteUrlPath(url))
		{
			uriBuilder = Uri.parse(url).buildUpon();
		}
		else
		{
			// path replaces any path on prefixUrl, while its scheme, host and existing query
			// parameters stay.
			uriBuilder = Uri.parse(prefixUrl).buildUpon().path(url);
		}

		// Each value is encoded by appendQueryParameter, and languageCode is sent twice, as
		// languagecode and as lng.
		uriBuilder.appendQueryParameter(KEY_JWT, jwt)
				.appendQueryParameter(KEY_USERID, userId)
				.appendQueryParameter(KEY_HAS_ADOBE, Boolean.toString(hasAdobe))
				.appendQueryParameter(KEY_DEVICE_MODE, deviceMode)
				.appendQueryParameter(KEY_APPNAME, appName)
				.appendQueryParameter(KEY_COUNTRY_CODE, countryCode)
				.appendQueryParameter(KEY_CULTURE_CODE, cultureCode)
				.appendQueryParameter(KEY_PARTNER_CODE, partnerCode)
				.appendQueryParameter(KEY_LANGUAGE_CODE, languageCode)
				.appendQueryParameter(KEY_LNG, languageCode)
				.appendQueryParameter(KEY_STUDENT_COUNTRY_CODE, studentCountryCode)
				.appendQueryParameter(KEY_TRACKING_SESSION_ID, trackingSessionId);

		// new house accounts get a timestamp parameter and the authentication fragment
		if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE)
		{
			addTimeStampParameter(uriBuilder).encodedFragment(User.getCurrentUser().getAuthenticationFragment());
		}

		//osd idToken needs to append to uri fragment
		if (User.getCurrentUser().bootstrapResponse.scope.equalsIgnoreCase("osd")){
			// encodedFragment overwrites, so for a NEW_HOUSE account with osd scope the id token
			// replaces the authentication fragment set above.
			uriBuilder.encodedFragment(User.getCurrentUser().loginResponse.idToken);
		}
		return uriBuilder.build().toString();
	}

	/**
	 * Parses url, appends a timestamp parameter and rebuilds it; an existing timestamp parameter
	 * stays and a second one is added.
	 */
	public static String addTimeStampParameter(String url)
	{
		return addTimeStampParameter(Uri.parse(url).buildUpon())
				.build()
				.toString();
	}

	private static Uri.Builder addTimeStampParameter(Uri.Builder uriBuilder)
	{
		// Uses wall-clock milliseconds, so calls a millisecond or more apart give different
		// values.
		return uriBuilder.appendQueryParameter(TIME_STAMP, String.valueOf(System.currentTimeMillis()));
	}
}
