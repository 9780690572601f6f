// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.websync4;

import fm.icelink.Connection;
import fm.icelink.IAction1;
import fm.icelink.IFunction1;

public class JoinConferenceArgs {
    final String conferenceChannel;
    IAction1<JoinConferenceSuccessArgs> onSuccess;
    IAction1<JoinConferenceFailureArgs> onFailure;
    IFunction1<PeerClient, Connection> onRemoteClient;

    public JoinConferenceArgs(String conferenceChannel) {
        this.conferenceChannel = conferenceChannel;
    }

    public void setOnSuccess(IAction1<JoinConferenceSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(IAction1<JoinConferenceFailureArgs> a) {
        onFailure = a;
    }

    /** Called once per other client in the conference; returns the connection to it, or null. */
    public void setOnRemoteClient(IFunction1<PeerClient, Connection> f) {
        onRemoteClient = f;
    }
}
