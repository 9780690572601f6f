// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class MediaReceiverStats {
    private final long packetsReceived;
    private final long packetsLost;

    MediaReceiverStats(long packetsReceived, long packetsLost) {
        this.packetsReceived = packetsReceived;
        this.packetsLost = packetsLost;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsLost() {
        return packetsLost;
    }
}
