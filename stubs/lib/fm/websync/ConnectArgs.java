// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

import fm.SingleAction;

public class ConnectArgs {
    SingleAction<ConnectSuccessArgs> onSuccess;
    SingleAction<ConnectFailureArgs> onFailure;
    SingleAction<StreamFailureArgs> onStreamFailure;
    RetryBackoffCallback retryBackoff;

    public void setOnSuccess(SingleAction<ConnectSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(SingleAction<ConnectFailureArgs> a) {
        onFailure = a;
    }

    /**
     * Client never reads this in this stub, whereas the real client calls it when the stream
     * drops.
     */
    public void setOnStreamFailure(SingleAction<StreamFailureArgs> a) {
        onStreamFailure = a;
    }

    public void setRetryBackoff(RetryBackoffCallback c) {
        retryBackoff = c;
    }
}
