// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class VideoStream extends Stream {
    public VideoStream(LocalMedia localMedia, RemoteMedia remoteMedia) {
        super(localMedia, remoteMedia);
    }
}
