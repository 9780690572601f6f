// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

import fm.SingleAction;

public class DisconnectArgs {
    SingleAction<DisconnectCompleteArgs> onComplete;

    public void setOnComplete(SingleAction<DisconnectCompleteArgs> a) {
        onComplete = a;
    }
}
