// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

import fm.SingleAction;

public class PublishArgs {
    final String channel;
    final String dataJson;
    SingleAction<PublishSuccessArgs> onSuccess;
    SingleAction<PublishFailureArgs> onFailure;

    public PublishArgs(String channel, String dataJson) {
        this.channel = channel;
        this.dataJson = dataJson;
    }

    public void setOnSuccess(SingleAction<PublishSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(SingleAction<PublishFailureArgs> a) {
        onFailure = a;
    }
}
