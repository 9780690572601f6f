// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

/** A key and its JSON value bound to a client on the server. */
public class Record {
    private final String key;
    private final String valueJson;

    public Record(String key, String valueJson) {
        this.key = key;
        this.valueJson = valueJson;
    }

    public String getKey() {
        return key;
    }

    public String getValueJson() {
        return valueJson;
    }
}
