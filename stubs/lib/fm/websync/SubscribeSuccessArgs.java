// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

public class SubscribeSuccessArgs {
    SubscribeSuccessArgs() {
    }
}
