// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** The stand-in microphone: while started it yields a level of its own every 100 ms. */
public class AudioSource {
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "fm-audio-source");
            t.setDaemon(true);
            return t;
        }
    });
    private final AudioConfig config;
    private ScheduledFuture<?> task;
    private long tick;
    IAction1<Double> output;

    /**
     * Unlike IceLink's AudioSource, which is abstract and raises captured audio frames, this one
     * is concrete and passes plain levels to output.
     */
    public AudioSource(AudioConfig config) {
        this.config = config;
    }

    public synchronized Future<Object> start() {
        if (task == null) {
            task = CLOCK.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        IAction1<Double> out = output;
                        if (out != null) out.invoke(nextLevel());
                    } catch (RuntimeException e) {
                        fm.Log.write(fm.LogLevel.Error, "audio level handler failed: " + e);
                    }
                }
            }, 100, 100, TimeUnit.MILLISECONDS);
        }
        return Promise.resolveNow();
    }

    public synchronized Future<Object> stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        return Promise.resolveNow();
    }

    /** Room noise with a slowly swelling voice on top. */
    private double nextLevel() {
        tick++;
        return 0.02 + 0.3 * Math.abs(Math.sin(tick * 0.2));
    }
}
