// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class DataBuffer {
    private final byte[] data;

    public DataBuffer(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
