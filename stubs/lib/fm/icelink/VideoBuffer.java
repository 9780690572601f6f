// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** One frame; keep/free count its users, the pixels are dropped when the last one frees it. */
public class VideoBuffer {
    private final int width;
    private final int height;
    private final VideoFormat format;
    private DataBuffer dataBuffer;
    private int keeps = 1;

    public VideoBuffer(int width, int height, DataBuffer dataBuffer, VideoFormat format) {
        this.width = width;
        this.height = height;
        this.dataBuffer = dataBuffer;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoFormat getFormat() {
        return format;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public synchronized VideoBuffer keep() {
        keeps++;
        return this;
    }

    public synchronized void free() {
        if (--keeps <= 0) {
            dataBuffer = null;
        }
    }

    public VideoBuffer clone() {
        return new VideoBuffer(width, height, new DataBuffer(dataBuffer.getData().clone()), format);
    }

    /** The stand-in holds frames in RGB only, so only that format can be asked for. */
    public VideoBuffer convert(VideoFormat target) {
        if (!format.isEquivalent(target)) {
            throw new IllegalArgumentException("Cannot convert " + format.getName() + " to " + target.getName());
        }
        return clone();
    }
}
