// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** A video sink that draws into a platform view. */
public abstract class ViewSink<T> extends VideoSink {
    public abstract T getView();
}
