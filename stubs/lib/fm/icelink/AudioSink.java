// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Plays or records received audio. */
public abstract class AudioSink {
}
