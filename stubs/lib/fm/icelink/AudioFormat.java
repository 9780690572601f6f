// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** An audio codec format (given to recorder factory hooks). */
public abstract class AudioFormat {
}
