// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Sends local media to, and receives the peer's media into, one connection. */
public abstract class Stream {
    final LocalMedia localMedia;
    final RemoteMedia remoteMedia;
    boolean localSend = true;
    boolean localReceive = true;
    /** In-process transport counters of this side. */
    long packetsSent;
    long packetsReceived;

    Stream(LocalMedia localMedia, RemoteMedia remoteMedia) {
        this.localMedia = localMedia;
        this.remoteMedia = remoteMedia;
    }

    public void setLocalSend(boolean localSend) {
        this.localSend = localSend;
    }

    public void setLocalReceive(boolean localReceive) {
        this.localReceive = localReceive;
    }

    MediaStreamStats stats() {
        return new MediaStreamStats(new MediaSenderStats(0, packetsSent), new MediaReceiverStats(packetsReceived, 0));
    }
}
