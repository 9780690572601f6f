/*
 * Mutable holder of session, security, signalling, relay and video publishing settings behind the
 * ServerConfig interface. Each value is a public field with a matching getter, and every field
 * except mediaStateHost also has a setter. Values are stored exactly as given with no checks, so
 * an unset string stays null and an unset int stays 0 until a caller fills it.
 */
package com.ef.evc2015.server;

public class ServerConfigImpl implements ServerConfig {

    // sessionID参数
    public String sessionId;
    /**
     * The security token is held as a separate name and value, each set and read on its own.
     */
    public String secTokenName;
    public String secTokenValue;
    // geffect属性
    public String gEffectKey;
    public String gEffectValue;
    // ueffect属性
    public String uEffectKey;
    public String uEffectValue;
    // clientType属性
    public String clientTypeKey;
    public String clientTypeValue;
    // userName属性
    public String userNameKey;
    public String userNameValue;
    // userGroup属性
    public String userGroupKey;
    public String userGroupValue;
    // 请求websync的url
    public String webSyncUrl;
    // TURN服务器及中继账号
    public String turnServer;
    /**
     * Relay account used with the TURN server above, returned unchanged by getRelayUsername and
     * getRelayPassword.
     */
    public String relayUsername;
    public String relayPassword;
    /**
     * Stays null until setIceLinkServerAddress or the public field assigns it.
     */
    public String iceLinkServerAddress;
    // 视频发布参数
    public int videoPublishWidth;
    public int videoPublishHeight;
    public int videoPublishRate;
    /**
     * The only field with no setter, so it must be assigned directly, and getMediaStateHost
     * returns null until then.
     */
    public String mediaStateHost;





    /**
     * Getters return the fields directly, so a value written through a public field is seen by the
     * next getter call.
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getSecTokenName() {
        return secTokenName;
    }

    @Override
    public String getSecTokenValue() {
        return secTokenValue;
    }

    @Override
    public String getgEffectKey() {
        return gEffectKey;
    }

    @Override
    public String getgEffectValue() {
        return gEffectValue;
    }

    @Override
    public String getuEffectKey() {
        return uEffectKey;
    }

    @Override
    public String getuEffectValue() {
        return uEffectValue;
    }

    @Override
    public String getClientTypeKey() {
        return clientTypeKey;
    }

    @Override
    public String getClientTypeValue() {
        return clientTypeValue;
    }

    @Override
    public String getUserNameKey() {
        return userNameKey;
    }

    @Override
    public String getUserNameValue() {
        return userNameValue;
    }

    @Override
    public String getUserGroupKey() {
        return userGroupKey;
    }

    @Override
    public String getUserGroupValue() {
        return userGroupValue;
    }

    @Override
    public String getWebSyncUrl() {
        return webSyncUrl;
    }

    @Override
    public String getIceLinkServerAddress() {
        return iceLinkServerAddress;
    }

    @Override
    public String getMediaStateHost() {
        return mediaStateHost;
    }

    @Override
    public int getVideoPublishWidth() {
        return videoPublishWidth;
    }

    @Override
    public int getVideoPublishHeight() {
        return videoPublishHeight;
    }

    @Override
    public int getVideoPublishRate() {
        return videoPublishRate;
    }

    @Override
    public String getTurnServer() {
        return turnServer;
    }

    @Override
    public String getRelayUsername() {
        return relayUsername;
    }

    @Override
    public String getRelayPassword() {
        return relayPassword;
    }

    /**
     * Setters assign without validation, so null and empty strings are stored as given.
     */
    public void setTurnServer(String turnServer) {
        this.turnServer = turnServer;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }



    public void setRelayUsername(String relayUsername) {
        this.relayUsername = relayUsername;
    }

    public void setRelayPassword(String relayPassword) {
        this.relayPassword = relayPassword;
    }

    public void setSecTokenName(String secTokenName) {
        this.secTokenName = secTokenName;
    }

    public void setSecTokenValue(String secTokenValue) {
        this.secTokenValue = secTokenValue;
    }

    public void setgEffectKey(String gEffectKey) {
        this.gEffectKey = gEffectKey;
    }

    public void setgEffectValue(String gEffectValue) {
        this.gEffectValue = gEffectValue;
    }

    public void setuEffectKey(String uEffectKey) {
        this.uEffectKey = uEffectKey;
    }

    public void setuEffectValue(String uEffectValue) {
        this.uEffectValue = uEffectValue;
    }

    public void setClientTypeKey(String clientTypeKey) {
        this.clientTypeKey = clientTypeKey;
    }

    public void setClientTypeValue(String clientTypeValue) {
        this.clientTypeValue = clientTypeValue;
    }

    public void setUserNameKey(String userNameKey) {
        this.userNameKey = userNameKey;
    }

    public void setUserNameValue(String userNameValue) {
        this.userNameValue = userNameValue;
    }

    public void setUserGroupKey(String userGroupKey) {
        this.userGroupKey = userGroupKey;
    }

    public void setUserGroupValue(String userGroupValue) {
        this.userGroupValue = userGroupValue;
    }

    public void setWebSyncUrl(String webSyncUrl) {
        this.webSyncUrl = webSyncUrl;
    }

    public void setIceLinkServerAddress(String iceLinkServerAddress) {
        this.iceLinkServerAddress = iceLinkServerAddress;
    }

    /**
     * Accepts any int, including 0 or negative values.
     */
    public void setVideoPublishWidth(int videoPublishWidth) {
        this.videoPublishWidth = videoPublishWidth;
    }

    public void setVideoPublishHeight(int videoPublishHeight) {
        this.videoPublishHeight = videoPublishHeight;
    }

    public void setVideoPublishRate(int videoPublishRate) {
        this.videoPublishRate = videoPublishRate;
    }

}
