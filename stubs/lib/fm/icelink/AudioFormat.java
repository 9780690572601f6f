// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class AudioFormat {
    private final String name;

    public AudioFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
