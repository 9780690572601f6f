// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

/** Returns the delay in milliseconds before the next connect attempt. */
public abstract class RetryBackoffCallback {
    public abstract Integer invoke(BackoffArgs args);
}
