/*
 * Holds media session settings filled by Gson from a map of user data, and derives ICE server
 * lists and the WebSync URL from them. toMediaState turns the map into a JSON tree, binds it to
 * the fields of the same names, and then runs postProcess to compute the bitrates and the URL.
 * getTurnServersInfo and getIceServerInfo both read their server list from getTurnServers. When
 * the map gave no turnServers array, that method falls back to a single server built from the flat
 * TURN fields.
 */
package com.ef.fmwrapper.model;

import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fm.icelink.IceServer;

import java.util.Map;

import kotlin.Triple;

@Keep
public class MediaState {
    /**
     * Keeps 10000 when the map has no matching key, because Gson fills an instance made by the
     * implicit no-arg constructor and leaves absent fields as they are.
     */
    public int remoteOfferTimeoutMs = 10000;
    public int conferenceTimeoutMs;
    public int webSyncTimeoutMs;

    public String userGroupNameKey;
    public String groupName;

    public String tokenKey;
    public String tokenValue;

    public String userNameKey;
    public String userName;

    public String rolesKey;
    public String rolesValue;

    public String clientTypeKey;

    public String publicStateWebSyncServerScheme;
    public String publicStateWebSyncServerAddress;
    public int publicStateWebSyncServerPort;
    public String publicStateWebSyncServerPathWithPrefixedForwardSlash;
    public String publicTurnServerServiceAddress;
    public String turnRelayUsername;
    public String turnRelayPassword;
    public int publicTurnServerServicePort;
    public TurnServer[] turnServers;

    public int audioBitrate;
    public int videoBitrate;

    public int videoServerWidth;
    public int videoServerHeight;

    public int videoClientRate;
    public int videoClientWidth;
    public int videoClientHeight;

    public String syncChannel;
    public String conferenceChannel;

    public String webSyncUrl;

    public String effectsKey;
    public String effectsValue;

    public boolean forceTurn;
    public boolean canUseForwardErrorCorrection;
    public boolean disableWebSockets;

    public int clientAudioIncomingBandwidthLimitKB;
    public int clientVideoIncomingBandwidthLimitKB;

    public int conferenceEarlyCandidatesTimeoutMs;

    /**
     * Keys in userData must match field names to be bound. Serializing the map to a tree first
     * lets Gson convert each value to its field's type.
     */
    public static MediaState toMediaState(Map<Object, Object> userData) {
        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(userData);
        MediaState mediaState = gson.fromJson(element, MediaState.class);

        // the WebSync url is taken from the map directly
        mediaState.webSyncUrl = (String)userData.get("webSyncUrl");

        return postProcess(mediaState);
    }

    /**
     * The fallback array is stored in turnServers. Later calls from either public list method
     * therefore see the same single server, built from the flat fields as they stood at the first
     * call.
     */
    private TurnServer[] getTurnServers() {
        if (turnServers == null) {
            TurnServer uniqueTurn = new TurnServer(
                    publicTurnServerServiceAddress,
                    publicTurnServerServicePort,
                    turnRelayUsername,
                    turnRelayPassword);
            turnServers = new TurnServer[]{uniqueTurn};
        }
        return turnServers;
    }

    /**
     * Returns three index-aligned arrays of "address:port" strings, usernames and passwords. For
     * example, one server at host a and port 3478 gives {"a:3478"}, {its user} and {its password}.
     */
    public Triple<String[], String[], String[]> getTurnServersInfo() {
        TurnServer[] newTurnServers = getTurnServers();
        String[] iceServer = new String[newTurnServers.length];
        String[] iceUser = new String[newTurnServers.length];
        String[] icePass = new String[newTurnServers.length];
        for (int i = 0; i < newTurnServers.length; i++) {
            iceServer[i] = String.format("%s:%d",
                    newTurnServers[i].publicTurnServerServiceAddress,
                    newTurnServers[i].publicTurnServerServicePort);
            iceUser[i] = newTurnServers[i].turnRelayUsername;
            icePass[i] = newTurnServers[i].turnRelayPassword;
        }
        return new Triple<>(iceServer, iceUser, icePass);
    }

    public IceServer[] getIceServerInfo() {
        TurnServer[] newTurnServers = getTurnServers();
        // The array holds a STUN entry for every server, followed by a TURN entry with credentials
        // for every server. With two servers, indices 0 and 1 are stun:host:port and indices 2 and
        // 3 are the matching turn entries.
        IceServer[] iceServers = new IceServer[newTurnServers.length * 2];
        for (int i = 0; i < newTurnServers.length; i++) {
            iceServers[i] = new IceServer(
                    String.format("stun:%s:%d",
                            newTurnServers[i].publicTurnServerServiceAddress,
                            newTurnServers[i].publicTurnServerServicePort));
        }

        for (int i = 0; i < newTurnServers.length; i++) {
            TurnServer turnServer = newTurnServers[i];
            iceServers[newTurnServers.length + i] = new IceServer(
                    String.format("turn:%s:%d",
                            turnServer.publicTurnServerServiceAddress,
                            turnServer.publicTurnServerServicePort),
                    turnServer.turnRelayUsername,
                    turnServer.turnRelayPassword);
        }
        return iceServers;
    }

    @Keep
    public static class TurnServer {
        public String publicTurnServerServiceAddress;
        public String turnRelayUsername;
        public String turnRelayPassword;

        public int publicTurnServerServicePort;

        public TurnServer(
                String publicTurnServerServiceAddress,
                int publicTurnServerServicePort,
                String turnRelayUsername,
                String turnRelayPassword) {

            this.publicTurnServerServiceAddress = publicTurnServerServiceAddress;
            this.publicTurnServerServicePort = publicTurnServerServicePort;
            this.turnRelayUsername = turnRelayUsername;
            this.turnRelayPassword = turnRelayPassword;
        }
    }

    /**
     * Must run after the fields are filled. publicStateWebSyncServerScheme must be non-null, since
     * it is lowercased here.
     */
    public static MediaState postProcess(MediaState mediaState) {
        // Each incoming limit is multiplied by 8, so a limit of 64 gives a bitrate of 64 * 8 =
        // 512.
        mediaState.audioBitrate = mediaState.clientAudioIncomingBandwidthLimitKB * 8;
        mediaState.videoBitrate = mediaState.clientVideoIncomingBandwidthLimitKB * 8;

        // the port is left out of the url when it is the scheme's default one
        String scheme = mediaState.publicStateWebSyncServerScheme.toLowerCase();
        if (scheme.equalsIgnoreCase("https") && (443 == mediaState.publicStateWebSyncServerPort)
                || scheme.equalsIgnoreCase("http") && (80 == mediaState.publicStateWebSyncServerPort)) {
            mediaState.webSyncUrl =
                    String.format("%s://%s%s",
                            mediaState.publicStateWebSyncServerScheme,
                            mediaState.publicStateWebSyncServerAddress,
                            mediaState.publicStateWebSyncServerPathWithPrefixedForwardSlash);
        } else {
            mediaState.webSyncUrl =
                    String.format("%s://%s:%d%s",
                            mediaState.publicStateWebSyncServerScheme,
                            mediaState.publicStateWebSyncServerAddress,
                            mediaState.publicStateWebSyncServerPort,
                            mediaState.publicStateWebSyncServerPathWithPrefixedForwardSlash);
        }
        return mediaState;
    }
}
