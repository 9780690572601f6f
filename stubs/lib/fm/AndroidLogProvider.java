// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm;

/** Writes the SDK's log lines to android.util.Log under the tag "FM". */
public class AndroidLogProvider extends LogProvider {

    public AndroidLogProvider(LogLevel level) {
        super(level);
    }

    @Override
    protected void doLog(LogLevel level, String message) {
        switch (level) {
            case Debug: android.util.Log.d("FM", message); break;
            case Info: android.util.Log.i("FM", message); break;
            case Warn: android.util.Log.w("FM", message); break;
            default: android.util.Log.e("FM", message); break;
        }
    }
}
