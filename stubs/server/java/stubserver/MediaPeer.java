/*
 * Stand-in for the media server's peer in a tech-check conference, which can't be had here: an fm
 * stand-in WebSync client with its own camera and microphone that joins the conference channel on
 * the in-process hub, so the app's check receives real remote audio and video from it.
 */
package stubserver;

import fm.icelink.AudioConfig;
import fm.icelink.AudioSource;
import fm.icelink.AudioStream;
import fm.icelink.Connection;
import fm.icelink.RtcLocalMedia;
import fm.icelink.Stream;
import fm.icelink.VideoSource;
import fm.icelink.VideoStream;
import fm.icelink.ViewSink;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;

/**
 * Joins the conference as an extra peer with its own camera and microphone; createViewSink gives
 * null, so the peer has no view of its own video.
 */
final class MediaPeer extends RtcLocalMedia<Object> {
    private final int width, height, rate;
    private Client client;

    private MediaPeer(int width, int height, int rate) {
        super(false, false, null);
        this.width = width;
        this.height = height;
        this.rate = rate;
        initialize();
    }

    @Override protected ViewSink<?> createViewSink() { return null; }
    @Override protected AudioSource createAudioSource(AudioConfig config) { return new AudioSource(config); }
    @Override protected VideoSource createVideoSource() { return new VideoSource(width, height, rate); }

    /** Joins a peer sending width x height video at rate frames a second to the channel of the WebSync URL. */
    static MediaPeer join(String webSyncUrl, String conferenceChannel, int width, int height, int rate) {
        Client peer = new Client(webSyncUrl);
        peer.connect(new ConnectArgs());
        final MediaPeer media = new MediaPeer(width, height, rate);
        media.start();
        JoinConferenceArgs args = new JoinConferenceArgs(conferenceChannel);
        args.setOnRemoteClient(remoteClient -> new Connection(new Stream[]{new AudioStream(media, null), new VideoStream(media, null)}));
        ClientExtensions.joinConference(peer, args);
        media.client = peer;
        return media;
    }

    /** Goes away: the hub drops it from its conference, and its camera and microphone stop. */
    void leave() {
        client.disconnect();
        destroy();
    }
}
