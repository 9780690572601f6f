/*
 * Carries the JSON payload for the request that sends an authorization code by email or text.
 * EmailService serializes it with a default Gson instance, and a default Gson leaves out null
 * fields. The constructor sets the recipient, the app id and the locale. The client id, code
 * challenge and method, redirect URI, state and scope are filled afterwards through setters, and
 * any left unset are omitted from the JSON.
 */
package com.ef.authwrapper.model;

/**
 * Body information in http request to send authorization code by email or text(to_address).
 */

public class SendAuthEmailRequestBody {
    /**
     * Gson uses these field names unchanged as JSON keys, so renaming a field changes the request
     * body the server receives.
     */
    String to_address;
    String app_id;

    String client_id;
    String code_challenge;
    String code_challenge_method;
    String redirect_uri;
    String state;
    String scope;
    String locale;

    public SendAuthEmailRequestBody(String to_address, String app_id, String locale) {
        this.to_address = to_address;
        this.app_id = app_id;
        this.locale = locale;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setCode_challenge(String code_challenge) {
        this.code_challenge = code_challenge;
    }

    public void setCode_challenge_method(String code_challenge_method) {
        this.code_challenge_method = code_challenge_method;
    }

    public void setRedirect_uri(String redirect_uri) {
        this.redirect_uri = redirect_uri;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTo_address() {
        return to_address;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getCode_challenge() {
        return code_challenge;
    }

    public String getCode_challenge_method() {
        return code_challenge_method;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }

    public String getState() {
        return state;
    }

    public String getScope() {
        return scope;
    }

    public String getLocale() {
        return locale;
    }
}
