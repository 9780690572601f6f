// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

public class ConnectFailureArgs {
    private final Exception exception;

    ConnectFailureArgs(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    private boolean retry;

    /** Whether the client tries again after its back-off; false unless a handler sets it. */
    public boolean getRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }
}
