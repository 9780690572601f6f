// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Media received from a peer: its audio levels and frames arrive while a connection is up. */
public abstract class RemoteMedia extends Media {
    private volatile double audioVolume = 1.0;
    volatile LocalMedia videoSender;

    public double getAudioVolume() {
        return audioVolume;
    }

    /** Playback volume, 0 silences the speaker; received levels are still reported. */
    public void setAudioVolume(double volume) {
        audioVolume = volume;
    }

    @Override
    VideoBuffer currentFrame() {
        LocalMedia sender = videoSender;
        return sender == null ? null : sender.sentFrame();
    }

    @Override
    public void destroy() {
        videoSender = null;
        super.destroy();
    }
}
