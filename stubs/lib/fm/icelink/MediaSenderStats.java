// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class MediaSenderStats {
    private final int roundTripTime;
    private final long packetsSent;

    MediaSenderStats(int roundTripTime, long packetsSent) {
        this.roundTripTime = roundTripTime;
        this.packetsSent = packetsSent;
    }

    public int getRoundTripTime() {
        return roundTripTime;
    }

    public long getPacketsSent() {
        return packetsSent;
    }
}
