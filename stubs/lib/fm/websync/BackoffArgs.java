// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

public class BackoffArgs {
    private final int index;

    BackoffArgs(int index) {
        this.index = index;
    }

    /** 0 for the first retry, then 1, 2, ... until a connect succeeds. */
    public int getIndex() {
        return index;
    }
}
