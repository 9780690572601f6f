// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.opus;

import fm.icelink.AudioConfig;
import fm.icelink.AudioDecoder;

public class Decoder extends AudioDecoder {
    private final AudioConfig config;

    public Decoder(AudioConfig config) {
        // The config is stored but never used, and nothing decodes Opus.
        this.config = config;
    }
}
