// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm;

public interface SingleAction<T> {
    void invoke(T p);
}
