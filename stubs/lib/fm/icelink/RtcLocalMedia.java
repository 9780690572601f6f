// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Local media whose microphone, camera and preview come from the factory hooks. */
public abstract class RtcLocalMedia<T> extends LocalMedia {
    private final boolean disableAudio;
    private final boolean disableVideo;
    private final AecContext aecContext;
    private ViewSink<? extends T> viewSink;

    protected RtcLocalMedia(boolean disableAudio, boolean disableVideo, AecContext aecContext) {
        this.disableAudio = disableAudio;
        this.disableVideo = disableVideo;
        this.aecContext = aecContext;
    }

    /** Builds the sources and the preview; subclasses call it once their fields are set. */
    protected void initialize() {
        viewSink = createViewSink();
        setSources(disableAudio ? null : createAudioSource(new AudioConfig(48000, 2)),
                disableVideo ? null : createVideoSource());
    }

    public T getView() {
        return viewSink == null ? null : viewSink.getView();
    }

    protected abstract ViewSink<? extends T> createViewSink();

    protected abstract AudioSource createAudioSource(AudioConfig config);

    protected abstract VideoSource createVideoSource();
}
