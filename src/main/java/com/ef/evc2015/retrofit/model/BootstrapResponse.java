package com.ef.evc2015.retrofit.model;

import android.net.Uri;
import android.support.annotation.Keep;

import com.ef.evc2015.AppConfig;
import com.google.gson.Gson;

import java.util.HashMap;

@Keep
public class BootstrapResponse
{
	/**
	 * MyBookingRequest compares this case-insensitively with "osd" and then puts the login id
	 * token into the booking URL fragment, so it must be non-null there.
	 */
	public String scope;
	public Config config;
	public StaticResource staticResource;
	public UserContext userContext;
	public EvcApi evcApi;
	public VersionInfo versionInfo;
	public EtownApi etownApi;
	/**
	 * Primitive int, so it reads 0 when never set.
	 */
	public int errorCode;

	@Override
	public String toString()
	{
		// Gson writes every non-null field, nested groups included, so this string carries the
		// whole user context.
		return new Gson().toJson(this);
	}

	public String getEvcDomain(String evcServerCode)
	{
		String evcDomain = "https://";

		if (null != evcApi.evcDomainMappings && !evcApi.evcDomainMappings.isEmpty())
		{
			evcDomain += evcApi.evcDomainMappings.get(evcServerCode);
		}
		else
		{
			evcDomain += ((AppConfig.isCNServer(evcServerCode)) ? evcApi.evcApiDomainCN : evcApi.evcApiDomainUS);
		}

		return evcDomain;
	}

	public String getLoadMediaStateUrl(String evcServerCode)
	{
		// Uri.Builder.path replaces any path in the domain with loadStateUrl and keeps the scheme
		// and host; the two methods below follow the same pattern with other paths.
		return Uri.parse(getEvcDomain(evcServerCode)).buildUpon()
							  .path(evcApi.loadStateUrl)
							  .build()
							  .toString();
	}

	public String getBootstrapUrl(String evcServerCode)
	{
		return Uri.parse(getEvcDomain(evcServerCode)).buildUpon()
							  .path(evcApi.webBootstrapUrl)
							  .build()
							  .toString();
	}

	public String getLoggingUrl(String evcServerCode)
	{
		return Uri.parse(getEvcDomain(evcServerCode)).buildUpon()
							  .path(evcApi.loggingUrl)
							  .build()
							  .toString();
	}

	public String getResourceCdnDomain()
	{
		// The scheme is prepended as text, so resourceCdnDomain must be a bare host.
		return "https://" + staticResource.resourceCdnDomain;
	}

	public String getWebResourceVersionUrl()
	{
		// Joined by plain concatenation, so webResourceVersionUrl needs its own leading slash.
		return getResourceCdnDomain() + staticResource.webResourceVersionUrl;
	}

	public String getTechCheckTokenUrl()
	{
		// No domain is prepended, unlike the EVC URLs, so the stored value is returned as is.
		return etownApi.getTechCheckTokenUrl;
	}

	public String getClassAttendanceTokenUrl()
	{
		// Reads the field named getClassEntranceTokenUrl.
		return etownApi.getClassEntranceTokenUrl;
	}

	public static class EvcApi
	{
		public String evcApiDomainUS;
		public String evcApiDomainCN;

		/**
		 * When non-null and non-empty, this map takes over from both domain fields above in
		 * getEvcDomain.
		 */
		public HashMap<String, String> evcDomainMappings;

		public String loadStateUrl;
		public String webBootstrapUrl;
		public String loggingUrl;
		public String logVerboseUrl;
		public String mediaServerLoggingUrl;
		public String createTemporalClassUrl;
	}

	public static class EtownApi
	{
		public String evcServerCode;
		public String evcTrackingDomain;
		public String getClassEntranceTokenUrl;
		public String visitorTrackingUrl;
		public String classTrackingUrl;
		public String behaviorTrackingUrl;
		public String blurbUrl;
		public String mybookingsUrl;
		public String getWeeklyTopicsUrl;
		public String getSurveyUrl;
		public String sendSurveyUrl;
		public String getSurveyClassesNotificationUrl;
		public String getPLClassesNotificationUrl;
		public String getGroupLessonContextUrl;
		public String getGroupLessonClassesUrl;
		public String joinGroupLessonClassUrl;
		public String cancelJoinGroupLessonClassUrl;
		public String exitGroupLessonClassUrl;
		public String getTechCheckTokenUrl;
	}

	public static class StaticResource
	{
		public String resourceCdnDomain;
		public String webResourceVersionUrl;
	}

	public static class UserContext
	{
		public String partnerCode;
		public String siteVersion;
		public String academicLevel;
		public String userName;
		public String evcServerCode;
		public String studentName;
		public String gender;
		public String avatarImageUrl;
		public boolean defaultVideoOption;
		public boolean hasInitialStudyPlan;
		public boolean canAccessCROC;
		public boolean canAccessGL;
		public boolean canAccessPL;
		public String crocLevel;
		public String countryCode;
		public String studentCountryCode;
	}

	public static class VersionInfo
	{
		public String minSupportedVersion;
		public String latestVersion;
		public String downloadPath;
	}

	public static class Config
	{
		public boolean enableOmniture;
		public boolean enableTechCheck;
	}
}
