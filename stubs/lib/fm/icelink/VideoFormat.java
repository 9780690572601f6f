// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class VideoFormat {
    private static final VideoFormat RGB = new VideoFormat("RGB");
    private final String name;

    public VideoFormat(String name) {
        this.name = name;
    }

    public static VideoFormat getRgb() {
        return RGB;
    }

    public String getName() {
        return name;
    }

    public boolean isEquivalent(VideoFormat other) {
        return other != null && name.equalsIgnoreCase(other.name);
    }
}
