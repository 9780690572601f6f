// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.sdp;

import fm.icelink.sdp.rtp.MapAttribute;

import java.util.ArrayList;
import java.util.List;

/** One "m=" section with its other lines, bandwidths and attributes. */
public class MediaDescription {
    private final String mediaLine;
    private final List<String> otherLines = new ArrayList<>();
    private final List<Bandwidth> bandwidths = new ArrayList<>();
    private final List<Attribute> attributes = new ArrayList<>();

    MediaDescription(String mediaLine) {
        this.mediaLine = mediaLine;
    }

    String getMediaType() {
        return mediaLine.substring(2).split(" ")[0];
    }

    void addLine(String line) {
        if (line.startsWith("b=") && line.indexOf(':') > 0) {
            int c = line.indexOf(':');
            bandwidths.add(new Bandwidth(line.substring(2, c), Long.parseLong(line.substring(c + 1).trim())));
        } else if (line.startsWith("a=")) {
            int c = line.indexOf(':');
            attributes.add(c < 0 ? Attribute.createAttribute(line.substring(2), null)
                    : Attribute.createAttribute(line.substring(2, c), line.substring(c + 1)));
        } else {
            otherLines.add(line);
        }
    }

    public Bandwidth[] getBandwidths() {
        return bandwidths.toArray(new Bandwidth[0]);
    }

    public boolean removeBandwidth(Bandwidth bandwidth) {
        return bandwidths.remove(bandwidth);
    }

    public void addBandwidth(Bandwidth bandwidth) {
        bandwidths.add(bandwidth);
    }

    public MapAttribute[] getRtpMapAttributes() {
        List<MapAttribute> maps = new ArrayList<>();
        for (Attribute a : attributes) {
            if (a instanceof MapAttribute) maps.add((MapAttribute) a);
        }
        return maps.toArray(new MapAttribute[0]);
    }

    public void addMediaAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mediaLine).append("\r\n");
        for (String l : otherLines) sb.append(l).append("\r\n");
        for (Bandwidth b : bandwidths) sb.append(b).append("\r\n");
        for (Attribute a : attributes) sb.append(a).append("\r\n");
        return sb.toString();
    }
}
