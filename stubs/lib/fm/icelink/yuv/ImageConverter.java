// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.yuv;

import fm.icelink.VideoFormat;
import fm.icelink.VideoPipe;

public class ImageConverter extends VideoPipe {
    private final VideoFormat outputFormat;

    public ImageConverter(VideoFormat outputFormat) {
        // The format is stored but never applied, whereas the real converter changes pixel
        // formats.
        this.outputFormat = outputFormat;
    }
}
