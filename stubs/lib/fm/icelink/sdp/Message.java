// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.sdp;

import java.util.ArrayList;
import java.util.List;

/** A parsed SDP: the session lines, then the media sections. */
public class Message {
    private final List<String> sessionLines = new ArrayList<>();
    private final List<MediaDescription> media = new ArrayList<>();

    public static Message parse(String sdp) {
        Message m = new Message();
        MediaDescription current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("m=")) {
                current = new MediaDescription(line);
                m.media.add(current);
            } else if (current != null) {
                current.addLine(line);
            } else {
                m.sessionLines.add(line);
            }
        }
        return m;
    }

    public MediaDescription[] getAudioDescriptions() {
        return of("audio");
    }

    public MediaDescription[] getVideoDescriptions() {
        return of("video");
    }

    private MediaDescription[] of(String type) {
        List<MediaDescription> list = new ArrayList<>();
        for (MediaDescription d : media) {
            if (d.getMediaType().equals(type)) list.add(d);
        }
        return list.toArray(new MediaDescription[0]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String l : sessionLines) sb.append(l).append("\r\n");
        for (MediaDescription d : media) sb.append(d);
        return sb.toString();
    }
}
