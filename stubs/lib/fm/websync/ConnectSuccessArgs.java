// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

public class ConnectSuccessArgs {
    private final boolean reconnect;

    ConnectSuccessArgs(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public boolean getIsReconnect() {
        return reconnect;
    }
}
