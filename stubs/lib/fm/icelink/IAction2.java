// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public interface IAction2<T1, T2> {
    void invoke(T1 p1, T2 p2);
}
