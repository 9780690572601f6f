/*
 * Holds one process-wide ServerConfigImpl for the classroom media connection. The private
 * constructor fills in the fixed client fields, and setRawMediaState later copies the per-session
 * user, token, relay and media-server values out of the server's RawMediaState. Callers read the
 * result through getServerConfig.
 */
package com.ef.evc2015;

import android.os.Build;

import com.ef.evc2015.retrofit.model.response.RawMediaState;
import com.ef.evc2015.server.ServerConfigImpl;

public class StaticCache {

    private static StaticCache instance;
    /**
     * Static fields holding the current class's id and type, shared by any code that reads
     * StaticCache.
     */
    public static String currentClassId;
    public static String currentClassType;

    private ServerConfigImpl serverConfig = new ServerConfigImpl();
    private RawMediaState rawMediaState;

    public ServerConfigImpl getServerConfig() {
        return serverConfig;
    }

    private StaticCache() {
        serverConfig.clientTypeKey = ClassroomConstants.clientTypeKey;
        serverConfig.clientTypeValue = "android-native";
        serverConfig.userGroupKey = ClassroomConstants.userGroupKey;
        // Example: a model of "Pixel 4 XL" gives "android_pixel_4_xl", with spaces turned into
        // underscores before lowercasing.
        serverConfig.sessionId = ("Android_" + Build.MODEL).replace(" ", "_").toLowerCase();
    }

    public static StaticCache getInstance() {
        // Created lazily on first use, with no locking.
        if (instance == null) {
            instance = new StaticCache();
        }
        return instance;
    }

    public RawMediaState getRawMediaState() {
        return rawMediaState;
    }

    /**
     * The state is stored before any field is copied. Every nested object on the paths below must
     * be non-null, or the call throws NullPointerException and leaves serverConfig only partly
     * updated.
     */
    public void setRawMediaState(RawMediaState rawMediaState) {
        this.rawMediaState = rawMediaState;

        serverConfig.userNameKey = ClassroomConstants.userNameKey;
        serverConfig.userNameValue = rawMediaState.UserName;
        serverConfig.secTokenName = rawMediaState.SecurityTokenBindName;
        serverConfig.secTokenValue = rawMediaState.SecurityTokenBindValue;
        serverConfig.relayUsername = rawMediaState.MediaServiceInstance
                .TurnServer.TurnRelayUsername;
        serverConfig.relayPassword = rawMediaState.MediaServiceInstance
                .TurnServer.TurnRelayPassword;

        String addr = rawMediaState.MediaServiceInstance
                .TurnServer.External.Network.PublicIcelinkServerAddress;
        int port = rawMediaState.MediaServiceInstance
                .TurnServer.External.Network.PublicIcelinkServerPort;
        // Joins host and numeric port, e.g. host "relay" and port 3478 become "relay:3478".
        serverConfig.iceLinkServerAddress = String.format("%s:%d", addr, port);

        serverConfig.webSyncUrl = String.format("%s://%s%s",
                rawMediaState.MediaServiceInstance.MediaServer
                        .External.Network.PublicStateWebSyncServerScheme,
                rawMediaState.MediaServiceInstance.MediaServer
                        .External.Network.PublicStateWebSyncServerAddress,
                rawMediaState.MediaServiceInstance.MediaServer
                        .External.Network.PublicStateWebSyncServerPathWithPrefixedForwardSlash);

        // Each effects key from the media server is paired with the initial value the session
        // supplied, once for the user group and once for the user.
        serverConfig.gEffectKey = rawMediaState.MediaServiceInstance
                .MediaServer.External.UserGroupEffectsKey;
        serverConfig.gEffectValue = rawMediaState.UserGroupInitialEffects;

        serverConfig.uEffectKey = rawMediaState.MediaServiceInstance
                .MediaServer.External.UserEffectsKey;
        serverConfig.uEffectValue = rawMediaState.UserInitialEffects;

        serverConfig.videoPublishWidth = rawMediaState.MediaServiceInstance
                .MediaServer.External.VideoClientWidth;
        serverConfig.videoPublishHeight = rawMediaState.MediaServiceInstance
                .MediaServer.External.VideoClientHeight;
        serverConfig.videoPublishRate = rawMediaState.MediaServiceInstance
                .MediaServer.External.VideoClientRate;
    }
}
