// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import android.os.SystemClock;

/** The stand-in camera: while started it yields RGB frames of a moving pattern, frameRate a second. */
public class VideoSource {
    private final int width;
    private final int height;
    private final int frameRate;
    private long startedAt = -1;

    public VideoSource(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public synchronized Future<Object> start() {
        if (startedAt < 0) startedAt = SystemClock.elapsedRealtime();
        return Promise.resolveNow();
    }

    public synchronized Future<Object> stop() {
        startedAt = -1;
        return Promise.resolveNow();
    }

    /** Frames made since the given elapsedRealtime (or since start, if later); 0 while stopped. */
    synchronized long framesSince(long since) {
        return startedAt < 0 ? 0 : (SystemClock.elapsedRealtime() - Math.max(startedAt, since)) * frameRate / 1000;
    }

    /** The current frame, or null while stopped. */
    synchronized VideoBuffer capture() {
        if (startedAt < 0) {
            return null;
        }
        int n = (int) framesSince(0);
        byte[] rgb = new byte[width * height * 3];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rgb[i++] = (byte) (x + n * 4);
                rgb[i++] = (byte) (y + n * 2);
                rgb[i++] = (byte) ((x ^ y) + n);
            }
        }
        return new VideoBuffer(width, height, new DataBuffer(rgb), VideoFormat.getRgb());
    }
}
