// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm;

/** The SDK's log sink; without a provider the SDK logs nothing. */
public class Log {
    private static volatile LogProvider provider;

    public static void setProvider(LogProvider p) {
        provider = p;
    }

    /** Used by the SDK itself. */
    public static void write(LogLevel level, String message) {
        LogProvider p = provider;
        if (p != null && level.ordinal() >= p.getLevel().ordinal()) {
            p.doLog(level, message);
        }
    }
}
