// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

/** Echo cancellation shared by the local and remote media of a call. */
public abstract class AecContext {
}
