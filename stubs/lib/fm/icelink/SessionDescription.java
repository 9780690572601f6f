// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import fm.icelink.sdp.Message;

public class SessionDescription {
    private final SessionDescriptionType type;
    private Message sdpMessage;

    public SessionDescription(SessionDescriptionType type, Message sdpMessage) {
        this.type = type;
        this.sdpMessage = sdpMessage;
    }

    public SessionDescriptionType getType() {
        return type;
    }

    public Message getSdpMessage() {
        return sdpMessage;
    }

    public void setSdpMessage(Message sdpMessage) {
        this.sdpMessage = sdpMessage;
    }

    public String toJson() {
        return "{\"type\":" + Serializer.serializeString(type.name().toLowerCase())
                + ",\"sdp\":" + Serializer.serializeString(sdpMessage.toString()) + "}";
    }
}
