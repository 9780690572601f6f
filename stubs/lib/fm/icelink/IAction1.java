// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public interface IAction1<T> {
    void invoke(T p);
}
