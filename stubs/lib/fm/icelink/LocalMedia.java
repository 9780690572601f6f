// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Captured audio and video. The sources are the stand-in's own microphone and camera: they yield
 * levels and frames of their own while started. Muted media sends silence and black frames.
 */
public abstract class LocalMedia extends Media {
    private AudioSource audioSource;
    private VideoSource videoSource;
    private volatile boolean audioMuted;
    private volatile boolean videoMuted;
    /** Pairs of (sending stream of this side, receiving stream of the peer). */
    final List<Stream[]> audioRoutes = new CopyOnWriteArrayList<>();

    void setSources(AudioSource audio, VideoSource video) {
        audioSource = audio;
        videoSource = video;
        if (audio != null) {
            audio.output = new IAction1<Double>() {
                public void invoke(Double level) {
                    onAudioCaptured(level);
                }
            };
        }
    }

    private void onAudioCaptured(double level) {
        raiseAudioLevel(level);
        double sent = audioMuted ? 0.0 : level;
        for (Stream[] route : audioRoutes) {
            route[0].packetsSent++;
            route[1].packetsReceived++;
            route[1].remoteMedia.raiseAudioLevel(sent);
        }
    }

    public Future<LocalMedia> start() {
        if (audioSource != null) audioSource.start();
        if (videoSource != null) videoSource.start();
        Promise<LocalMedia> promise = new Promise<>();
        promise.resolve(this);
        return promise;
    }

    public Future<LocalMedia> stop() {
        if (audioSource != null) audioSource.stop();
        if (videoSource != null) videoSource.stop();
        Promise<LocalMedia> promise = new Promise<>();
        promise.resolve(this);
        return promise;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public boolean getAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean muted) {
        audioMuted = muted;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean muted) {
        videoMuted = muted;
    }

    @Override
    VideoBuffer currentFrame() {
        return videoSource == null ? null : videoSource.capture();
    }

    /** The frame the peer receives. */
    VideoBuffer sentFrame() {
        VideoBuffer frame = currentFrame();
        if (frame != null && videoMuted) {
            return new VideoBuffer(frame.getWidth(), frame.getHeight(),
                    new DataBuffer(new byte[frame.getDataBuffer().getData().length]), frame.getFormat());
        }
        return frame;
    }

    @Override
    public void destroy() {
        stop();
        audioRoutes.clear();
        super.destroy();
    }
}
