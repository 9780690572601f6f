// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

public class AudioConfig {
    private final int clockRate;
    private final int channelCount;

    /**
     * No getters here, unlike IceLink's AudioConfig, which has getClockRate and getChannelCount.
     */
    public AudioConfig(int clockRate, int channelCount) {
        this.clockRate = clockRate;
        this.channelCount = channelCount;
    }
}
