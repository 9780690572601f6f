// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class MediaStreamStats {
    private final MediaSenderStats sender;
    private final MediaReceiverStats receiver;

    MediaStreamStats(MediaSenderStats sender, MediaReceiverStats receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    public MediaSenderStats getSender() {
        return sender;
    }

    public MediaReceiverStats getReceiver() {
        return receiver;
    }
}
