/*
 * Describes loaded media state: the user's identity, a nested MediaServerOptions block, a
 * remote-offer timeout and a top sequence number. MediaServerOptions groups the sync-server
 * address, TURN relay details, timeouts, channel names, key/value settings, video sizes and
 * bandwidth limits. @Keep on the outer class and both nested classes keeps their names and fields
 * through code shrinking.
 */
package com.ef.evc.sdk.api.media;

import android.support.annotation.Keep;

@Keep
public class LoadStateResponse {
    @Keep
    public static class TurnServerInfo {
        public String publicTurnServerServiceAddress;
        public int publicTurnServerServicePort;

        public String turnRelayUsername;
        public String turnRelayPassword;
    }

    @Keep
    public static class MediaServerOptions {
        public String publicStateWebSyncServerScheme;
        public String publicStateWebSyncServerAddress;
        public int publicStateWebSyncServerPort;
        public String publicStateWebSyncServerPathWithPrefixedForwardSlash;

        public String publicTurnServerServiceAddress;
        public int publicTurnServerServicePort;

        public String turnRelayUsername;
        public String turnRelayPassword;
        public boolean disableWebSockets;
        /**
         * Holds any number of relay entries, each with the same four fields as TurnServerInfo,
         * alongside the single TURN address, port and credentials above.
         */
        public TurnServerInfo[] turnServers;
        public boolean forceTurn;

        public int webSyncTimeoutMs;
        public int conferenceTimeoutMs;
        public int conferenceEarlyCandidatesTimeoutMs;

        public String conferenceChannel;
        public String syncChannel;

        public String groupName;
        public String userGroupNameKey;
        public String userName;
        public String userNameKey;

        /**
         * Several settings arrive as a key name paired with a value, such as rolesKey with
         * rolesValue and tokenKey with tokenValue. userNameKey pairs with userName, while
         * clientTypeKey has no value field here.
         */
        public String rolesKey;
        public String rolesValue;

        public String tokenKey;
        public String tokenValue;

        public String clientTypeKey;

        public String effectsKey;
        public String effectsValue;

        public boolean canUseForwardErrorCorrection;

        public int videoClientWidth;
        public int videoClientHeight;
        public int videoClientRate;

        public int videoServerWidth;
        public int videoServerHeight;

        public int clientAudioIncomingBandwidthLimitKB;
        public int clientVideoIncomingBandwidthLimitKB;

        public int serverAudioOutgoingBandwidthLimitKB;
        public int serverVideoOutgoingBandwidthLimitKB;
    }

    public String attendanceRefCode;
    public String displayName;
    public MediaServerOptions mediaServerOptions;
    public int timeoutForRemoteOffer;
    public int topSequenceNo;
}
