// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class ConnectionStats {
    private final MediaStreamStats audioStream;
    private final MediaStreamStats videoStream;

    ConnectionStats(MediaStreamStats audioStream, MediaStreamStats videoStream) {
        this.audioStream = audioStream;
        this.videoStream = videoStream;
    }

    public MediaStreamStats getAudioStream() {
        return audioStream;
    }

    public MediaStreamStats getVideoStream() {
        return videoStream;
    }
}
