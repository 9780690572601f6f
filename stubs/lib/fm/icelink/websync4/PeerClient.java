// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.websync4;

/** The other client of a conference. */
public class PeerClient {
    private final String instanceId;

    PeerClient(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
