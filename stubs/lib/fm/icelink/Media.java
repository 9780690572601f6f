// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Media {
    private final String id = UUID.randomUUID().toString();
    private final List<IAction1<Double>> onAudioLevel = new CopyOnWriteArrayList<>();

    public String getId() {
        return id;
    }

    /** Levels run from 0 (silence) to 1; they arrive about ten times a second. */
    public void addOnAudioLevel(IAction1<Double> action) {
        onAudioLevel.add(action);
    }

    void raiseAudioLevel(double level) {
        for (IAction1<Double> a : onAudioLevel) {
            a.invoke(level);
        }
    }

    /** Resolves with the next frame, or rejects when no video is flowing. */
    public Future<VideoBuffer> grabVideoFrame() {
        Promise<VideoBuffer> promise = new Promise<>();
        VideoBuffer frame = currentFrame();
        if (frame == null) {
            promise.reject(new Exception("No video frame available"));
        } else {
            promise.resolve(frame);
        }
        return promise;
    }

    abstract VideoBuffer currentFrame();

    public void destroy() {
        onAudioLevel.clear();
    }
}
