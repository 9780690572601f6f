// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.websync4;

import fm.icelink.IAction1;

public class LeaveConferenceArgs {
    final String conferenceChannel;
    IAction1<LeaveConferenceSuccessArgs> onSuccess;
    IAction1<LeaveConferenceFailureArgs> onFailure;

    public LeaveConferenceArgs(String conferenceChannel) {
        this.conferenceChannel = conferenceChannel;
    }

    public void setOnSuccess(IAction1<LeaveConferenceSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(IAction1<LeaveConferenceFailureArgs> a) {
        onFailure = a;
    }
}
