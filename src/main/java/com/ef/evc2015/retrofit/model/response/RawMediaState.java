/*
 * Turns a media-service response into a MediaState for one group through toMediaState, with the
 * nested classes mirroring the shape of the response. The method reads three branches of
 * MediaServiceInstance. The singular MediaServer's External block supplies keys, video size,
 * bandwidth limits and timeouts. The first TurnServers item supplies the relay address and
 * credentials. The first MediaServers item's external network supplies the web-sync endpoint, from
 * which webSyncUrl is built. Several nested types come in list and singular pairs whose field
 * types differ, so the path used to reach a field decides its type. toMediaState needs every
 * branch it walks to be non-null and both item arrays to be non-empty.
 */
package com.ef.evc2015.retrofit.model.response;

import com.ef.fmwrapper.model.MediaState;

/**
 * The top-level response holds user and group flags, a security-token binding pair, initial
 * effects strings and the MediaServiceInstance tree. toMediaState reads only UserName, the token
 * pair, UserGroupInitialEffects and MediaServiceInstance; the other fields are left unread by the
 * conversion.
 */
public class RawMediaState {
    /**
     * Paired with SecurityTokenBindValue; toMediaState copies the name into tokenKey and the value
     * into tokenValue.
     */
    public String SecurityTokenBindName;
    public String SecurityTokenBindValue;
    public boolean UserExists;
    public String UserName;
    public boolean UserInGroup;
    public String JoinCode;
    public boolean GroupExists;
    public String GroupName;
    public String Roles;
    public String[] Information;
    public String Error;
    public String UserInitialEffects;
    /**
     * Copied into effectsValue, keyed by MediaServer.External.UserGroupEffectsKey;
     * UserInitialEffects above is not read by the conversion.
     */
    public String UserGroupInitialEffects;
    /**
     * Root of the server configuration. toMediaState dereferences it and its MediaServer,
     * TurnServers and MediaServers members without null checks, so a response lacking any of them
     * ends in a NullPointerException.
     */
    public MediaServiceInstances MediaServiceInstance;

    /**
     * Copies scalars from the response onto a new MediaState, then derives the bitrates and
     * webSyncUrl from values already set on mediaState, so those derivations must stay after the
     * copies they read. The groupName argument becomes the group name; the response's own
     * GroupName field is not used. A missing branch or an empty item array throws instead of
     * returning a partly filled MediaState.
     */
    public MediaState toMediaState(String groupName) {
        MediaState mediaState = new MediaState();
        mediaState.userName = UserName;
        mediaState.groupName = groupName;
        // These client settings come from the singular MediaServer entry (Mediaserver.Externa),
        // not from an item of the MediaServers list.
        mediaState.clientTypeKey = MediaServiceInstance.MediaServer.External.ClientTypeKey;
        mediaState.userNameKey = MediaServiceInstance.MediaServer.External.UserNameKey;
        mediaState.userGroupNameKey = MediaServiceInstance.MediaServer.External.UserGroupNameKey;
        mediaState.videoClientWidth = MediaServiceInstance.MediaServer.External.VideoClientWidth;
        mediaState.videoClientHeight = MediaServiceInstance.MediaServer.External.VideoClientHeight;
        mediaState.videoClientRate = MediaServiceInstance.MediaServer.External.VideoClientRate;
        mediaState.clientAudioIncomingBandwidthLimitKB = MediaServiceInstance.MediaServer.External.ClientAudioIncomingBandwidthLimitKB;
        mediaState.clientVideoIncomingBandwidthLimitKB = MediaServiceInstance.MediaServer.External.ClientVideoIncomingBandwidthLimitKB;
        // Only the boolean flag is carried over; the FEC rates, mask types and loss threshold in
        // the same block stay behind.
        mediaState.canUseForwardErrorCorrection = MediaServiceInstance.MediaServer.External.CanUseForwardErrorCorrection;

        // Only the first TurnServers item is used, and an empty Items array throws
        // ArrayIndexOutOfBoundsException. The turn address and port are taken from the Icelink
        // fields of that item's external network, not from its PublicTurnServerService fields.
        Turnservers.Item turnServerItem = MediaServiceInstance.TurnServers.Items[0];
        mediaState.publicTurnServerServiceAddress = turnServerItem.External.Network.PublicIcelinkServerAddress;
        mediaState.publicTurnServerServicePort = turnServerItem.External.Network.PublicIcelinkServerPort;
        // Relay credentials come straight from the same first item; Turnserver, the singular form,
        // is not consulted.
        mediaState.turnRelayUsername = turnServerItem.TurnRelayUsername;
        mediaState.turnRelayPassword = turnServerItem.TurnRelayPassword;

        // The network comes from the first MediaServers list item, so an empty array throws here.
        // Mediaservers.ExternalNetwork holds the web-sync port as an int, which lets the
        // comparisons with 443 and 80 below work. The singular Mediaserver.ExternalNetwork has the
        // port as a String and is not used.
        Mediaservers.ExternalNetwork externalNetwork = MediaServiceInstance.MediaServers.Items[0].External.Network;

        mediaState.publicStateWebSyncServerScheme = externalNetwork.PublicStateWebSyncServerScheme;
        mediaState.publicStateWebSyncServerAddress = externalNetwork.PublicStateWebSyncServerAddress;
        mediaState.publicStateWebSyncServerPort = externalNetwork.PublicStateWebSyncServerPort;
        mediaState.publicStateWebSyncServerPathWithPrefixedForwardSlash = externalNetwork.PublicStateWebSyncServerPathWithPrefixedForwardSlash;

        mediaState.tokenKey = SecurityTokenBindName;
        mediaState.tokenValue = SecurityTokenBindValue;

        // The key and value form one pair: the group-level effects key with the group's initial
        // effects string.
        mediaState.effectsKey=MediaServiceInstance.MediaServer.External.UserGroupEffectsKey;
        mediaState.effectsValue = UserGroupInitialEffects;

        // Read from Mediaserver.Externa, where both timeouts are ints; the same-named fields on
        // Mediaservers.Externa are Strings.
        mediaState.conferenceTimeoutMs = MediaServiceInstance.MediaServer.External.ConferenceTimeoutInMs;
        // Fixed at 30000 ms rather than taken from the response.
        mediaState.conferenceEarlyCandidatesTimeoutMs = 30000;
        mediaState.webSyncTimeoutMs = MediaServiceInstance.MediaServer.External.WebSyncRequestTimeOutMs;
        // Fixed, independent of UseWebSyncExtensions or any other response flag.
        mediaState.disableWebSockets = false;
        mediaState.webSyncUrl = "";
        // Both bitrates multiply the KB limits by 8. For example, an audio limit of 32 gives 256
        // and a video limit of 500 gives 4000. They read the limits already copied onto
        // mediaState, so they must run after those copies.
        mediaState.audioBitrate= mediaState.clientAudioIncomingBandwidthLimitKB*8;
        mediaState.videoBitrate = mediaState.clientVideoIncomingBandwidthLimitKB*8;

        // Leave the port out of the URL when it is the scheme's default
        final String scheme = mediaState.publicStateWebSyncServerScheme.toLowerCase();
        // The scheme is lowercased and also compared ignoring case, so "HTTPS" matches, yet the
        // format calls below print the scheme as received. A port that is the default for the
        // other scheme, such as http with 443, keeps the port in the URL. A null scheme throws at
        // toLowerCase.
        if ((scheme.equalsIgnoreCase("https") && 443==mediaState.publicStateWebSyncServerPort)
                || (scheme.equalsIgnoreCase("http") && 80==mediaState.publicStateWebSyncServerPort)) {
            mediaState.webSyncUrl = String.format("%s://%s%s", mediaState.publicStateWebSyncServerScheme, mediaState.publicStateWebSyncServerAddress,mediaState.publicStateWebSyncServerPathWithPrefixedForwardSlash);
        } else {
            mediaState.webSyncUrl = String.format("%s://%s:%d%s", mediaState.publicStateWebSyncServerScheme, mediaState.publicStateWebSyncServerAddress,mediaState.publicStateWebSyncServerPort,mediaState.publicStateWebSyncServerPathWithPrefixedForwardSlash);
        }
        return mediaState;
    }

    /**
     * Container for the server topology, with list and singular forms for media, turn and
     * directory servers, plus tracing settings. toMediaState reads MediaServers, TurnServers and
     * MediaServer; the directory, Turnserver and tracing members are not read by it.
     */
    public static class MediaServiceInstances {
        public String ExpectedMachineName;
        public int Location;
        public String Id;
        public String OriginatingMachineName;
        public String Root;
        public String DiscoveryIpAndPort;
        public Mediaservers MediaServers;
        public Turnservers TurnServers;
        public Mediaserver MediaServer;
        public Turnserver TurnServer;
        public Directoryservers DirectoryServers;
        public Directoryserver DirectoryServer;
        public Trac Tracing;

    }

    /**
     * List form of media servers, with Default plus Items. Its fields are package-private behind
     * getters, but toMediaState, inside the same outer class, reaches Items directly.
     */
    public static class Mediaservers {

        String Default;
        Item[] Items;

        public String getDefault() {
            return Default;
        }

        public Item[] getItems() {
            return Items;
        }

        /**
         * One media server entry; toMediaState uses only External.Network of the first item.
         */
        public static class Item {

            public String ExpectedMachineName;
            public int Location;
            public String Id;
            public String OriginatingMachineName;
            public String Root;
            public Externa External;
            public Interna Internal;
            public KnownTurnservers[] KnownTurnServers;
        }

        /**
         * Refers to a turn server by ReferenceId and Instance; outside the package the values are
         * read-only through the getters.
         */
        public static class KnownTurnservers {

            String ReferenceId;
            String Instance;

            public String getReferenceId() {
                return ReferenceId;
            }

            public String getInstance() {
                return Instance;
            }
        }

        /**
         * Internal turn-service and Icelink endpoints with int ports, readable outside the package
         * only through the getters; not read by toMediaState.
         */
        public static class InternalNetwork {

            String TurnServerServiceAddress;
            int TurnServerServicePort;
            String IcelinkServerAddress;
            int IcelinkServerPort;

            public String getIcelinkServerAddress() {
                return IcelinkServerAddress;
            }

            public int getIcelinkServerPort() {
                return IcelinkServerPort;
            }

            public String getTurnServerServiceAddress() {
                return TurnServerServiceAddress;
            }

            public int getTurnServerServicePort() {
                return TurnServerServicePort;
            }
        }

        /**
         * Public endpoints with int ports. toMediaState reads the four PublicStateWebSyncServer
         * fields and builds webSyncUrl from them; ServiceAddressAndPort and WebSyncFullAddress are
         * left unused.
         */
        public static class ExternalNetwork {

            public String ServiceAddressAndPort;
            public String WebSyncFullAddress;
            public String PublicMediaServerServiceAddress;
            public int PublicMediaServerServicePort;
            public String PublicStateWebSyncServerScheme;
            public String PublicStateWebSyncServerAddress;
            public int PublicStateWebSyncServerPort;
            public String PublicStateWebSyncServerPathWithPrefixedForwardSlash;
        }

        /**
         * Server-side tuning and recording settings with the same field set as
         * Mediaserver.Interna, except that Network is Mediaservers.InternalNetwork, whose members
         * are package-private.
         */
        public static class Interna {

            public InternalNetwork Network;
            public boolean FMTraceEnabled;
            public int MediaServerBufferInMs;
            public boolean CaptureRtcpStatistics;
            public int ThreadModel;
            public int ThreadModelWorkerThreadsPriority;
            public int ThreadModelWorkerThreadsCount;
            public int ThreadModelWorkerThreadsEveryMS;
            public int VideoModel;
            public int Vp8CPUControl16;
            public float MinKeyFrameDistanceInSeconds;
            public float MaxKeyFrameDistanceInSeconds;
            public boolean AudioPacketDebuggingCSV;
            public boolean EnablePerformanceCounters;
            public boolean AudioPassthroughEnabled;
            public boolean SingleVp8MixPerUserGroup;
            public boolean AudioRecordingEnabled;
            public boolean AudioRecordingUseOgg;
            public boolean UsergroupAudioRecordingEnabled;
            public boolean VideoRecordingEnabled;
            public boolean UsergroupVideoRecordingEnabled;
            public boolean VideoRecordingConvertToWebM;
            public String RecordingDirectory;
            public boolean AllowAudioPreloading;
            public boolean AllowAudioClientBufferedLatency;
        }

        /**
         * Client-facing settings for a list item. This differs from Mediaserver.Externa:
         * ConferenceTimeoutInMs and WebSyncRequestTimeOutMs are Strings here, and Network is
         * package-private behind getNetwork.
         */
        public static class Externa {

            ExternalNetwork Network;
            public String ClientTypeKey;
            public String AutomatedConferenceManagerKey;
            public String LogoPath;
            public String UserNameKey;
            public String UserEffectsKey;
            public String UserGroupEffectsKey;
            public String RolesKey;
            public String UserGroupNameKey;
            public boolean UseWebSyncExtensions;
            public boolean DelayDecodeOnPendingKeyFrame;
            public String ConferenceTimeoutInMs;
            public String WebSyncRequestTimeOutMs;
            public boolean AudioEnabledDefault;
            public boolean VideoEnabledDefault;
            public boolean LimitClientAudioIncomingBandwidth;
            public boolean LimitClientVideoIncomingBandwidth;
            public boolean LimitServerAudioOutgoingBandwidth;
            public boolean LimitServerVideoOutgoingBandwidth;
            public int ClientAudioIncomingBandwidthLimitKB;
            public int ServerAudioOutgoingBandwidthLimitKB;
            public int ClientVideoIncomingBandwidthLimitKB;
            public int ServerVideoOutgoingBandwidthLimitKB;
            public boolean CanUseForwardErrorCorrection;
            public int VideoPercentLossToTriggerFEC;
            public String DeltaFecMaskType;
            public int DeltaFecRate;
            public String KFFecMaskType;
            public int KFFecRate;
            public boolean DeltaUseUepProtection;
            public boolean KFUseUepProtection;
            public boolean DisableVideoStreamFEC;
            public int ForwardErrorCorrectionPercentage;
            public boolean RelyOnPLIs;
            public boolean DisablePLI;
            public boolean ForceClientsToUseTurnServer;
            public boolean RazorItUp;
            public boolean DisableMediaStreamKeepAlive;
            public int VideoClientWidth;
            public int VideoClientHeight;
            public int VideoClientRate;
            public int VideoServerWidth;
            public int VideoServerHeight;
            public int VideoServerRate;
            public int VideoJitterBufferLength;

            public ExternalNetwork getNetwork() {
                return Network;
            }

        }
    }

    /**
     * List of directory servers; each item exposes public URLs through Externa and internal URLs
     * through Interna. None of it is read by toMediaState.
     */
    public static class Directoryservers {

        public String Default;
        public Item[] Items;

        public static class Item {

            public String ExpectedMachineName;
            public int Location;
            public String Id;
            public String OriginatingMachineName;
            public String Root;
            public Externa External;
            public Interna Internal;
        }

        /**
         * Wraps the internal URL block; Network is package-private and exposed only through
         * getNetwork.
         */
        public static class Interna {

            InternalNetwork Network;

            public InternalNetwork getNetwork() {
                return Network;
            }
        }

        public static class Externa {

            ExternalNetwork Network;

            public ExternalNetwork getNetwork() {
                return Network;
            }
        }

        public static class ExternalNetwork {

            public String PublicGlobalUserDirectoryServiceUrl;
            public String PublicGlobalUserGroupDirectoryServiceUrl;
            public String PublicGlobalAssetServiceUrl;
        }

        public static class InternalNetwork {

            public String GlobalUserDirectoryServiceUrl;
            public String GlobalUserGroupDirectoryServiceUrl;
            public String GlobalAssetServiceUrl;
        }
    }

    /**
     * Singular directory server with the same URL layout as a Directoryservers item. Its own
     * fields are package-private without getters, while its nested Interna and Externa expose
     * their networks through getNetwork.
     */
    public static class Directoryserver {

        String ExpectedMachineName;
        int Location;
        String Id;
        String OriginatingMachineName;
        String Root;
        Externa External;
        Interna Internal;

        public static class Interna {

            InternalNetwork Network;

            public InternalNetwork getNetwork() {
                return Network;
            }

        }

        public static class Externa {

            ExternalNetwork Network;

            public ExternalNetwork getNetwork() {
                return Network;
            }
        }

        public static class ExternalNetwork {

            public String PublicGlobalUserDirectoryServiceUrl;
            public String PublicGlobalUserGroupDirectoryServiceUrl;
            public String PublicGlobalAssetServiceUrl;
        }

        public static class InternalNetwork {

            public String GlobalUserDirectoryServiceUrl;
            public String GlobalUserGroupDirectoryServiceUrl;
            public String GlobalAssetServiceUrl;
        }
    }

    /**
     * Singular media server whose External block is the source of toMediaState's keys, video size,
     * bandwidth limits, FEC flag and timeouts.
     */
    public static class Mediaserver {

        /**
         * Same shape as Mediaservers.KnownTurnservers but a separate type, so arrays of the two
         * are not interchangeable.
         */
        public KnownTurnservers[] KnownTurnServers;
        public Externa External;
        public Interna Internal;

        public static class Externa {

            public ExternalNetwork Network;
            public String ClientTypeKey;
            public String AutomatedConferenceManagerKey;
            public String LogoPath;
            public String UserNameKey;
            public String UserEffectsKey;
            public String UserGroupEffectsKey;
            public String RolesKey;
            public String UserGroupNameKey;
            public boolean UseWebSyncExtensions;
            public boolean DelayDecodeOnPendingKeyFrame;
            public int ConferenceTimeoutInMs;
            public int WebSyncRequestTimeOutMs;
            public boolean AudioEnabledDefault;
            public boolean VideoEnabledDefault;
            public boolean LimitClientAudioIncomingBandwidth;
            public boolean LimitClientVideoIncomingBandwidth;
            public boolean LimitServerAudioOutgoingBandwidth;
            public boolean LimitServerVideoOutgoingBandwidth;
            public int ClientAudioIncomingBandwidthLimitKB;
            public int ServerAudioOutgoingBandwidthLimitKB;
            public int ClientVideoIncomingBandwidthLimitKB;
            public int ServerVideoOutgoingBandwidthLimitKB;
            public boolean CanUseForwardErrorCorrection;
            public int VideoPercentLossToTriggerFEC;
            public String DeltaFecMaskType;
            public int DeltaFecRate;
            public String KFFecMaskType;
            public int KFFecRate;
            public boolean DeltaUseUepProtection;
            public boolean KFUseUepProtection;
            public boolean DisableVideoStreamFEC;
            public int ForwardErrorCorrectionPercentage;
            public boolean RelyOnPLIs;
            public boolean DisablePLI;
            public boolean ForceClientsToUseTurnServer;
            public boolean RazorItUp;
            public boolean DisableMediaStreamKeepAlive;
            public int VideoClientWidth;
            public int VideoClientHeight;
            public int VideoClientRate;
            public int VideoServerWidth;
            public int VideoServerHeight;
            public int VideoServerRate;
            public int VideoJitterBufferLength;
        }

        /**
         * Every port here is a String, unlike Mediaservers.ExternalNetwork, which is why
         * toMediaState takes the web-sync endpoint from the list form.
         */
        public static class ExternalNetwork {

            public String ServiceAddressAndPort;
            public String WebSyncFullAddress;
            public String PublicMediaServerServiceAddress;
            public String PublicMediaServerServicePort;
            public String PublicStateWebSyncServerScheme;
            public String PublicStateWebSyncServerAddress;
            public String PublicStateWebSyncServerPort;
            public String PublicStateWebSyncServerPathWithPrefixedForwardSlash;
        }

        /**
         * Internal web-sync and media-service endpoints with int ports; not read by toMediaState.
         */
        public static class InternalNetwork {

            public String StateWebSyncServerScheme;
            public String StateWebSyncServerAddress;
            public int StateWebSyncServerPort;
            public String StateWebSyncServerPathWithPrefixedForwardSlash;
            public String ServiceAddressAndPort;
            public String WebSyncFullAddress;
            public String MediaServerServiceAddress;
            public int MediaServerServicePort;
        }

        public static class KnownTurnservers {

            String ReferenceId;
            String Instance;

            public String getReferenceId() {
                return ReferenceId;
            }

            public String getInstance() {
                return Instance;
            }
        }

        /**
         * Carries only identity fields, with no network configuration, and no field of Mediaserver
         * refers to it.
         */
        public static class Item {

            public String ExpectedMachineName;
            public int Location;
            public String Id;
            public String OriginatingMachineName;
            public String Root;
        }

        /**
         * Mirrors Mediaservers.Interna field for field, but its Network is public and of type
         * Mediaserver.InternalNetwork.
         */
        public static class Interna {

            public InternalNetwork Network;
            public boolean FMTraceEnabled;
            public int MediaServerBufferInMs;
            public boolean CaptureRtcpStatistics;
            public int ThreadModel;
            public int ThreadModelWorkerThreadsPriority;
            public int ThreadModelWorkerThreadsCount;
            public int ThreadModelWorkerThreadsEveryMS;
            public int VideoModel;
            public int Vp8CPUControl16;
            public float MinKeyFrameDistanceInSeconds;
            public float MaxKeyFrameDistanceInSeconds;
            public boolean AudioPacketDebuggingCSV;
            public boolean EnablePerformanceCounters;
            public boolean AudioPassthroughEnabled;
            public boolean SingleVp8MixPerUserGroup;
            public boolean AudioRecordingEnabled;
            public boolean AudioRecordingUseOgg;
            public boolean UsergroupAudioRecordingEnabled;
            public boolean VideoRecordingEnabled;
            public boolean UsergroupVideoRecordingEnabled;
            public boolean VideoRecordingConvertToWebM;
            public String RecordingDirectory;
            public boolean AllowAudioPreloading;
            public boolean AllowAudioClientBufferedLatency;

        }
    }

    /**
     * List form of turn servers; toMediaState reads only Items[0].
     */
    public static class Turnservers {

        public String Default;
        public Item[] Items;

        /**
         * Holds the public network block; Network is package-private and reached through
         * getNetwork.
         */
        public static class Externa {
            ExternalNetwork Network;

            public ExternalNetwork getNetwork() {
                return Network;
            }

        }

        public static class Interna {
            InternalNetwork Network;

            public InternalNetwork getNetwork() {
                return Network;
            }
        }

        /**
         * Internal turn-service and Icelink endpoints with int ports; not read by toMediaState.
         */
        public static class InternalNetwork {

            String TurnServerServiceAddress;
            int TurnServerServicePort;
            String IcelinkServerAddress;
            int IcelinkServerPort;

            public String getIcelinkServerAddress() {
                return IcelinkServerAddress;
            }

            public int getIcelinkServerPort() {
                return IcelinkServerPort;
            }

            public String getTurnServerServiceAddress() {
                return TurnServerServiceAddress;
            }

            public int getTurnServerServicePort() {
                return TurnServerServicePort;
            }
        }

        /**
         * Holds both a turn-service endpoint and an Icelink endpoint. toMediaState copies only the
         * Icelink pair, into publicTurnServerServiceAddress and publicTurnServerServicePort.
         */
        public static class ExternalNetwork {

            String PublicTurnServerServiceAddress;
            int PublicTurnServerServicePort;
            String PublicIcelinkServerAddress;
            int PublicIcelinkServerPort;

            public String getPublicIcelinkServerAddress() {
                return PublicIcelinkServerAddress;
            }

            public int getPublicIcelinkServerPort() {
                return PublicIcelinkServerPort;
            }

            public String getPublicTurnServerServiceAddress() {
                return PublicTurnServerServiceAddress;
            }

            public int getPublicTurnServerServicePort() {
                return PublicTurnServerServicePort;
            }
        }

        /**
         * A turn server entry carrying the relay credentials that toMediaState copies. Its fields
         * are package-private and read through the getters, except that toMediaState, inside
         * RawMediaState, reads them directly.
         */
        public static class Item {

            String ExpectedMachineName;
            int Location;
            String Id;
            String OriginatingMachineName;
            String Root;
            Externa External;
            Interna Internal;
            String TurnRelayUsername;
            String TurnRelayPassword;

            public Externa getExternal() {
                return External;
            }

            public Interna getInternal() {
                return Internal;
            }

            public String getTurnRelayUsername() {
                return TurnRelayUsername;
            }

            public String getTurnRelayPassword() {
                return TurnRelayPassword;
            }

            public String getExpectedMachineName() {
                return ExpectedMachineName;
            }

            public int getLocation() {
                return Location;
            }

            public String getId() {
                return Id;
            }

            public String getOriginatingMachineName() {
                return OriginatingMachineName;
            }

            public String getRoot() {
                return Root;
            }
        }
    }

    /**
     * Singular turn server with the same fields as Turnservers.Item, all public and without
     * getters; not read by toMediaState.
     */
    public static class Turnserver {

        public String ExpectedMachineName;
        public int Location;
        public String Id;
        public String OriginatingMachineName;
        public String Root;
        public Externa External;
        public Interna Internal;
        public String TurnRelayUsername;
        public String TurnRelayPassword;

        public static class Externa {

            public ExternalNetwork Network;
        }

        public static class Interna {

            public InternalNetwork Network;
        }

        /**
         * Same endpoints as Turnservers.InternalNetwork, but with public fields instead of
         * getters.
         */
        public static class InternalNetwork {

            public String TurnServerServiceAddress;
            public int TurnServerServicePort;
            public String IcelinkServerAddress;
            public int IcelinkServerPort;
        }

        public static class ExternalNetwork {

            public String PublicTurnServerServiceAddress;
            public int PublicTurnServerServicePort;
            public String PublicIcelinkServerAddress;
            public int PublicIcelinkServerPort;
        }
    }

    /**
     * Tracing flags and directory held under MediaServiceInstance.Tracing; not read by
     * toMediaState.
     */
    public static class Trac {

        public boolean TraceEnabled;
        public boolean IncludeExceptionInfoInServiceLayer;
        public String TraceDirectory;
    }
}
