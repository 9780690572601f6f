// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** A step that changes frames on their way, such as a format converter. */
public abstract class VideoPipe {
}
