// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.sdp.rtp;

import fm.icelink.sdp.Attribute;

/** "a=rtpmap:payloadType formatName/clockRate[/channels]". */
public class MapAttribute extends Attribute {
    private final int payloadType;
    private final String formatName;

    private MapAttribute(String value, int payloadType, String formatName) {
        super("rtpmap", value);
        this.payloadType = payloadType;
        this.formatName = formatName;
    }

    public static MapAttribute parse(String value) {
        String[] parts = value.trim().split(" ", 2);
        return new MapAttribute(value, Integer.parseInt(parts[0]), parts[1].split("/")[0]);
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getFormatName() {
        return formatName;
    }
}
