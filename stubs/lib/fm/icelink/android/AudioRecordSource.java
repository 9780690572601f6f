// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.android;

import android.content.Context;

import fm.icelink.AudioConfig;
import fm.icelink.AudioSource;

/** Records the device microphone; the stand-in microphone's levels come from AudioSource. */
public class AudioRecordSource extends AudioSource {
    public AudioRecordSource(Context context, AudioConfig config) {
        super(config);
    }
}
