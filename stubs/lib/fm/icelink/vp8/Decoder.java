// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.vp8;

import fm.icelink.VideoDecoder;

public class Decoder extends VideoDecoder {
    /**
     * The body is empty here, whereas the real class decodes VP8.
     */
    public Decoder() {
    }
}
