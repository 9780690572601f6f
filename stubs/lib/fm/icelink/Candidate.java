// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class Candidate {
    private final String sdpCandidateAttribute;
    private final int sdpMediaIndex;

    public Candidate(String sdpCandidateAttribute, int sdpMediaIndex) {
        this.sdpCandidateAttribute = sdpCandidateAttribute;
        this.sdpMediaIndex = sdpMediaIndex;
    }

    public String toJson() {
        return "{\"sdpCandidateAttribute\":" + Serializer.serializeString(sdpCandidateAttribute)
                + ",\"sdpMediaIndex\":" + sdpMediaIndex + "}";
    }
}
