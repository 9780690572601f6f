// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Remote media whose view, audio output and decoders come from the factory hooks. */
public abstract class RtcRemoteMedia<T> extends RemoteMedia {
    private final boolean disableAudio;
    private final boolean disableVideo;
    private final AecContext aecContext;
    private ViewSink<T> viewSink;
    private AudioSink audioSink;
    private AudioDecoder opusDecoder;
    private VideoDecoder[] videoDecoders;
    private VideoPipe imageConverter;

    protected RtcRemoteMedia(boolean disableAudio, boolean disableVideo, AecContext aecContext) {
        this.disableAudio = disableAudio;
        this.disableVideo = disableVideo;
        this.aecContext = aecContext;
    }

    /** Builds the view, the audio output and the decoders; a hook may return null to leave a codec out. */
    protected void initialize() {
        viewSink = createViewSink();
        if (!disableAudio) {
            AudioConfig config = new AudioConfig(48000, 2);
            audioSink = createAudioSink(config);
            opusDecoder = createOpusDecoder(config);
        }
        if (!disableVideo) {
            videoDecoders = new VideoDecoder[]{createVp8Decoder(), createVp9Decoder(), createH264Decoder()};
            imageConverter = createImageConverter(VideoFormat.getRgb());
        }
    }

    public T getView() {
        return viewSink == null ? null : viewSink.getView();
    }

    protected abstract ViewSink<T> createViewSink();

    protected abstract VideoPipe createImageConverter(VideoFormat format);

    protected abstract AudioDecoder createOpusDecoder(AudioConfig config);

    protected abstract VideoDecoder createVp8Decoder();

    protected abstract VideoDecoder createVp9Decoder();

    protected abstract VideoDecoder createH264Decoder();

    protected abstract AudioSink createAudioSink(AudioConfig config);

    protected abstract AudioSink createAudioRecorder(AudioFormat format);

    protected abstract VideoSink createVideoRecorder(VideoFormat format);
}
