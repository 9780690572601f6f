// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.websync4;

public class LeaveConferenceFailureArgs {
    private final Exception exception;

    LeaveConferenceFailureArgs(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
