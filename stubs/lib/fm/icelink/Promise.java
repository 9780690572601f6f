// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class Promise<T> extends Future<T> {

    public boolean resolve(T result) {
        return settle(FutureState.Resolved, result, null);
    }

    public boolean reject(Exception exception) {
        return settle(FutureState.Rejected, null, exception);
    }

    public static <T> Future<T> resolveNow() {
        Promise<T> p = new Promise<>();
        p.resolve(null);
        return p;
    }

    public static <T> Future<T> rejectNow(Exception exception) {
        Promise<T> p = new Promise<>();
        p.reject(exception);
        return p;
    }
}
