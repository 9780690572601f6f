// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm;

/** Receives the SDK's own log lines at or above its level. */
public abstract class LogProvider {
    private final LogLevel level;

    protected LogProvider(LogLevel level) {
        this.level = level;
    }

    public LogLevel getLevel() {
        return level;
    }

    protected abstract void doLog(LogLevel level, String message);
}
