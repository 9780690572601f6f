// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Turns received audio packets into samples. */
public abstract class AudioDecoder {
}
