/*
 * Keeps a single lazily created user for the process, rebuilt on first access from stored
 * preferences: the login response is decrypted, the last bootstrap response is parsed from JSON,
 * and new-house auth values are loaded when the stored account type asks for them. Callers then
 * read auth headers, domains and service URLs, most taken from or delegated to the bootstrap
 * response, and access flags that default to false when that response is missing. Trial and
 * external setups replace the bootstrap data and drop the login, while logout only clears the
 * shared reference, so the next getCurrentUser rebuilds from preferences.
 */
package com.ef.evc2015.user;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.AppConfig;
import com.ef.evc2015.newhouse.NewHouseAuthenticationBuilder;
import com.ef.evc2015.retrofit.model.AuthenticationHeader;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.retrofit.model.LoginResponse;
import com.ef.evc2015.utils.DesTools;
import com.ef.evc2015.utils.Utils;
import com.google.gson.Gson;

import java.util.Map;

/**
 * user/User.java
 * <p>
 * This class holds a user instance. Keeps the user proxy info, meta data and login/trial/logout/external functions
 */
public class User {
    public enum UserType {
        Normal,         // regular user, no restriction
        FreePL,         // trial user, has restrictions for PL
        External        // external user, has very limited access for arena
    }

    /**
     * Decides which auth header and Etown domain are used; it is persisted by enum name through
     * setAccountType.
     */
    public enum AccountType {
        NEW_HOUSE,
        SCHOOL
    }

    // user object
    private static User currentUser;

    public Bitmap userAvatarBmp;

    /**
     * Only setTrialUser and setExternalUser assign this here, so it stays null for a user rebuilt
     * from preferences.
     */
    public UserType userType;

    // external proxy info
    private String schoolDomain;
    /**
     * Set directly for trial and external users; otherwise filled lazily from the login response
     * by getMemberId.
     */
    private String memberId;

    // login proxy
    public LoginResponse loginResponse;
    /**
     * The domain, URL and delegate getters read from this, and several of them dereference it
     * directly, so they require it to be loaded first.
     */
    public BootstrapResponse bootstrapResponse;

    /**
     * Null until getAccountType reads it from preferences or setAccountType assigns it; the
     * constructor calls getAccountType.
     */
    private AccountType accountType;

    /**
     * These two header values are used only for NEW_HOUSE accounts when building the auth header.
     */
    private String authorization;
    private String schoolAccessToken;

    /**
     * Looks up the two values by their exact header keys; a key absent from the map leaves the
     * matching field null.
     */
    public void setNewHouseAuthInfo(Map<String, String> newHouseAuthHeaderMap) {
        this.setNewHouseAuthInfo(newHouseAuthHeaderMap.get("Authorization"), newHouseAuthHeaderMap.get("X-EF-ACCESS"));
    }

    public String getSchoolAccessToken() {
        return this.schoolAccessToken;
    }

    public void setNewHouseAuthInfo(String authorization, String accessToken) {
        this.authorization = authorization;
        this.schoolAccessToken = accessToken;
    }

    /**
     * True only when the shared user exists and carries both a login and a bootstrap response, so
     * a trial or external user, whose login is cleared, reports false.
     */
    public static synchronized boolean isAvailable() {
        return currentUser != null && currentUser.loginResponse != null && currentUser.bootstrapResponse != null;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; that first call also does
     * the preference reads in the constructor.
     */
    public static synchronized User getCurrentUser() {
        if (currentUser == null) {
            currentUser = new User();
        }

        return currentUser;
    }

    private User() {
        // The stored login info is encrypted; a failed decrypt is printed and leaves loginResponse
        // null instead of failing construction.
        String infoString = AppPreference.getInstance().getUserLoginInfo();
        if (infoString != null) {
            try {
                this.loginResponse = DesTools.desDecrypt(infoString, LoginResponse.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The last bootstrap response is stored as JSON and parsed without a try, so unlike the
        // login info a parse exception propagates out of the constructor.
        String lastBootstrapInfoString = AppPreference.getInstance().getLastBootstrapInfo();
        if (lastBootstrapInfoString != null) {
            Gson gson = new Gson();
            this.bootstrapResponse = gson.fromJson(lastBootstrapInfoString, BootstrapResponse.class);
        }

        // Called for its side effect of loading accountType from preferences, so the check below
        // sees a resolved value.
        this.getAccountType();
        if (this.accountType == AccountType.NEW_HOUSE) {
            Map<String, String> newHouseAuthInfo = AppPreference.getInstance().getNewHouseAuthInfo();
            this.setNewHouseAuthInfo(newHouseAuthInfo);
        }
    }

    // trail/external users
    public void setTrialUser(String schoolDomain, String memberId, BootstrapResponse response) {
        this.userType = UserType.FreePL;
        this.schoolDomain = schoolDomain;
        this.memberId = memberId;
        this.bootstrapResponse = response;
        loginResponse = null;
    }

    public void setExternalUser(String schoolDomain, String memberId, BootstrapResponse response) {
        this.userType = UserType.External;
        this.schoolDomain = schoolDomain;
        this.memberId = memberId;
        this.bootstrapResponse = response;
        loginResponse = null;
    }

    // logout callback
    public void logout() {
        // Clears only the shared reference; this instance keeps its fields, and the next
        // getCurrentUser builds a fresh user from preferences.
        currentUser = null;
    }

    // helpers
    public static boolean isOmnitureTrackingEnabled() {
        // Each getCurrentUser call may create the shared user, so this static check works before
        // login and returns false while no bootstrap config is loaded.
        if (getCurrentUser().bootstrapResponse != null && getCurrentUser().bootstrapResponse.config != null) {
            return getCurrentUser().bootstrapResponse.config.enableOmniture;
        }
        return false;
    }

    /**
     * Get auth header map based on different account type, when make request
     */
    public Map<String, String> getAuthenticationHeader() {
        // NEW_HOUSE accounts use the stored authorization and access token; other accounts need a
        // login response and use its id token and session id, and null comes back when neither
        // applies, such as a SCHOOL account with no login.
        if (this.accountType == AccountType.NEW_HOUSE) {
            return NewHouseAuthenticationBuilder.buildAuthHeader(this.authorization, this.schoolAccessToken);
        } else if (this.loginResponse != null) {
            return AuthenticationHeader.build(this.loginResponse.idToken, this.loginResponse.sessionId);
        }
        return null;
    }

    /**
     * Get auth parameters based on different account type
     * @return auth parameters string for webview
     */
    public String getAuthenticationFragment() {
        // Builds the fragment without reading any of this user's fields.
        return NewHouseAuthenticationBuilder.buildAuthFragment();
    }

    /**
     * Specify the proper Etown domain for different account type:
     * the school domain for school accounts, the new house host otherwise
     */
    public String getEtownDomain() {
        if (this.accountType == AccountType.SCHOOL) {
            return resolveSchoolDomain();
        } else {
            return AppConfig.getNewHouseHost();
        }
    }

    public String getBootstrapDomain() {
        return AppConfig.getKsdDomain();
    }

    public String getTrackingDomain() {
        // Requires bootstrapResponse and its etownApi to be non-null.
        return this.bootstrapResponse.etownApi.evcTrackingDomain;
    }

    /**
     * Computes the school domain once and caches it: with a login, a scope of "osd" in any letter
     * case (for example "OSD") picks the OSD domain and any other or missing scope picks the KSD
     * domain; with no preset domain and no login it returns null.
     */
    private String resolveSchoolDomain() {
        if (this.schoolDomain == null && this.loginResponse != null) {
            if (this.bootstrapResponse.scope == null || !this.bootstrapResponse.scope.toLowerCase().equals("osd")) {
                this.schoolDomain = AppConfig.getKsdDomain();
            } else {
                this.schoolDomain = AppConfig.getOsdDomain();
            }
        }
        return this.schoolDomain;
    }

    public String getMemberId() {
        // Caches the login's member id on first call; trial and external users keep the id passed
        // to their setter.
        if (this.memberId == null && this.loginResponse != null) {
            this.memberId = loginResponse.memberId;
        }
        return this.memberId;
    }

    public String getAvatarUrl() {
        String avatarImageUrl = this.bootstrapResponse.userContext.avatarImageUrl;
        // Absolute URLs are returned as is; a relative path is appended to the Etown domain string
        // by plain concatenation.
        if (Utils.isAbsoluteUrlPath(avatarImageUrl)) return avatarImageUrl;
        return getEtownDomain() + avatarImageUrl;
    }

    public String getBlurbUrl() {
        // Falls back to the CN Etown domain when the account's domain is null, as for a SCHOOL
        // account with neither a preset domain nor a login.
        String domain = getEtownDomain() != null ? getEtownDomain() : AppConfig.getEtownDomainCN();

        // Default proxy path, used when the bootstrap response does not supply a blurb URL.
        String blurbUrl = "/services/api/proxy/queryproxy";
        if (this.bootstrapResponse != null && this.bootstrapResponse.etownApi != null && this.bootstrapResponse.etownApi.blurbUrl != null) {
            blurbUrl = this.bootstrapResponse.etownApi.blurbUrl;
        }

        if (Utils.isAbsoluteUrlPath(blurbUrl)) return blurbUrl;

        return Uri.parse(domain).buildUpon().path(blurbUrl).build().toString();
    }

    // delegates
    public String getTechCheckTokenUrl() {
        // This and the delegates below forward to the bootstrap response and require it to be
        // non-null.
        return this.bootstrapResponse.getTechCheckTokenUrl();
    }

    public String getClassAttendanceTokenUrl() {
        return this.bootstrapResponse.getClassAttendanceTokenUrl();
    }

    public String getEvcDomain(String startProductGroup) {
        return this.bootstrapResponse.getEvcDomain(startProductGroup);
    }

    public String getLoadMediaStateUrl(String startProductGroup) {
        return this.bootstrapResponse.getLoadMediaStateUrl(startProductGroup);
    }

    public String getBootstrapUrl(String startProductGroup) {
        return this.bootstrapResponse.getBootstrapUrl(startProductGroup);
    }

    public String getLoggingUrl(String startProductGroup) {
        return bootstrapResponse.getLoggingUrl(startProductGroup);
    }

    public String getResourceCdnDomain() {
        return this.bootstrapResponse.getResourceCdnDomain();
    }

    public String getWebResourceVersionUrl() {
        return bootstrapResponse.getWebResourceVersionUrl();
    }


    //----------------------------
    // Access control
    public boolean canAccessPL() {
        // These access checks return false whenever the bootstrap response or its user context is
        // missing, as for a freshly rebuilt user with no stored bootstrap.
        if (this.bootstrapResponse != null && this.bootstrapResponse.userContext != null) {
            return this.bootstrapResponse.userContext.canAccessPL;
        }
        return false;
    }


    public boolean canAccessGL() {
        if (this.bootstrapResponse != null && this.bootstrapResponse.userContext != null) {
            return this.bootstrapResponse.userContext.canAccessGL;
        }
        return false;
    }

    public boolean canAccessOC() {
        if (this.bootstrapResponse != null && this.bootstrapResponse.userContext != null) {
            return this.bootstrapResponse.userContext.canAccessCROC;
        }
        return false;
    }

    public boolean canAccessStudyPlanQR() {
        if (this.bootstrapResponse != null && this.bootstrapResponse.userContext != null) {
            return this.bootstrapResponse.userContext.hasInitialStudyPlan;
        }
        return false;
    }


    /**
     * Account type
     */
    public AccountType getAccountType() {
        // Resolved once and cached, so a later change in preferences is not seen until
        // setAccountType runs or a new user is built.
        if (this.accountType == null) {
            // Examples of stored values: null, empty or "1" (SCHOOL's ordinal) give SCHOOL, "0"
            // gives NEW_HOUSE, "NEW_HOUSE" gives NEW_HOUSE by name, and any other text makes
            // valueOf throw IllegalArgumentException.
            String accountTypeString = AppPreference.getInstance().getAccountType();
            // the stored value may be an ordinal or an enum name
            if (accountTypeString == null || accountTypeString.isEmpty() || accountTypeString.equals(String.valueOf(AccountType.SCHOOL.ordinal()))) {
                this.accountType = AccountType.SCHOOL;
            }
            else if(accountTypeString.equals(String.valueOf(AccountType.NEW_HOUSE.ordinal()))){
                this.accountType = AccountType.NEW_HOUSE;
            } else {
                this.accountType = AccountType.valueOf(accountTypeString);
            }
        }

        return this.accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
        // Persists the enum name, for example "SCHOOL", which getAccountType reads back through
        // valueOf.
        AppPreference.getInstance().setAccountType(accountType.toString());
    }

    public void setAccountType(String accountType) {
        // Accepts the same ordinal-or-name forms as getAccountType, then caches and persists the
        // result by name through the enum overload.
        AccountType accountTypeFinal = AccountType.SCHOOL;

        if (accountType == null || accountType.isEmpty() || accountType.equals(String.valueOf(AccountType.SCHOOL.ordinal()))) {
            accountTypeFinal = AccountType.SCHOOL;
        } else if (accountType.equals(String.valueOf(AccountType.NEW_HOUSE.ordinal()))) {
            accountTypeFinal = AccountType.NEW_HOUSE;
        } else {
            accountTypeFinal = AccountType.valueOf(accountType);
        }

        this.setAccountType(accountTypeFinal);
    }

    /**
     * New House apis
     */
    public String getNewHouseObtainSchoolTokenUrl() {
        // These URLs join the new-house host and a configured path by plain concatenation, so any
        // separating slash must come from one of the two parts.
        return AppConfig.getNewHouseHost() + AppConfig.getHostConfig().getNewHouseObtainSchoolTokenPath();
    }

    /**
     * New House bootstrap api
     * @return bootstrap url for new house
     */
    public String getNewHouseBootstrapUrl() {
        return AppConfig.getNewHouseHost() + AppConfig.getHostConfig().getNewHouseBootstrapPath();
    }

    /**
     * New House check email api
     */
    public String getNewHouseCheckEmailUrl() {
        return AppConfig.getNewHouseHost() + AppConfig.getHostConfig().getNewHouseCheckEmailPath();
    }
}
