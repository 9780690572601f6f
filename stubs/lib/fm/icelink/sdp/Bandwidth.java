// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.sdp;

/** A "b=type:value" line, value in kbit/s (bit/s for TIAS). */
public class Bandwidth {
    private final String type;
    private final long value;

    public Bandwidth(String type, long value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "b=" + type + ":" + value;
    }
}
