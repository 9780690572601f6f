// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.util.ArrayList;
import java.util.List;

public class ConnectionCollection {
    private final List<Connection> values = new ArrayList<>();

    public synchronized void add(Connection connection) {
        values.add(connection);
    }

    public synchronized boolean remove(Connection connection) {
        return values.remove(connection);
    }

    public synchronized Connection[] getValues() {
        return values.toArray(new Connection[0]);
    }
}
