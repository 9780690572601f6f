// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Turns received video packets into frames. */
public abstract class VideoDecoder {
}
