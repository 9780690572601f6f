// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.sdp;

import fm.icelink.sdp.rtp.MapAttribute;

/** An "a=name:value" line (value may be null). */
public class Attribute {
    private final String name;
    private final String value;

    protected Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Attribute createAttribute(String name, String value) {
        // Only rtpmap gets a typed subclass in this stub, unlike the real factory.
        if ("rtpmap".equals(name) && value != null) {
            return MapAttribute.parse(value);
        }
        return new Attribute(name, value);
    }

    @Override
    public String toString() {
        return "a=" + name + (value == null ? "" : ":" + value);
    }
}
