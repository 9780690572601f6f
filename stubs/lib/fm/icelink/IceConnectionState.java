// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public enum IceConnectionState {
    New, Connected, Failed, Closed
}
