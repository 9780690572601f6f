package com.ef.evc2015.server;

/**
 * Media-server settings of a class (WebSync, IceLink, TURN relay, video publishing).
 */
public interface ServerConfig {
    String getSessionId();

    String getSecTokenName();

    String getSecTokenValue();

    String getgEffectKey();

    String getgEffectValue();

    String getuEffectKey();

    String getuEffectValue();

    String getClientTypeKey();

    String getClientTypeValue();

    String getUserNameKey();

    String getUserNameValue();

    String getUserGroupKey();

    String getUserGroupValue();

    String getWebSyncUrl();

    String getIceLinkServerAddress();

    String getMediaStateHost();

    int getVideoPublishWidth();

    int getVideoPublishHeight();

    int getVideoPublishRate();

    String getTurnServer();

    String getRelayUsername();

    String getRelayPassword();
}
