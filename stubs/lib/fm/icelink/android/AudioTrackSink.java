// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.android;

import fm.icelink.AudioConfig;
import fm.icelink.AudioSink;

/** Plays received audio through the device speaker. */
public class AudioTrackSink extends AudioSink {
    private final AudioConfig config;

    public AudioTrackSink(AudioConfig config) {
        this.config = config;
    }
}
