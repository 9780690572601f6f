// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

import fm.SingleAction;

public class SubscribeArgs {
    final String channel;
    SingleAction<SubscribeSuccessArgs> onSuccess;
    SingleAction<SubscribeFailureArgs> onFailure;
    SingleAction<SubscribeReceiveArgs> onReceive;

    public SubscribeArgs(String channel) {
        this.channel = channel;
    }

    public void setOnSuccess(SingleAction<SubscribeSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(SingleAction<SubscribeFailureArgs> a) {
        onFailure = a;
    }

    public void setOnReceive(SingleAction<SubscribeReceiveArgs> a) {
        onReceive = a;
    }
}
