/*
 * Immutable value holding a sound's channel count, sample size in bits, sample rate and duration
 * in seconds, built by ClipPlayer.readInfo and g.load and compared by value.
 */
package app.sound;

/** Audio sample data */
public final class AudioInfo {
    private final int channels;
    private final int bitDepth;
    private final float sampleRate;
    private final float duration;

    /**
     * Values are stored exactly as given, with no range check.
     */
    public AudioInfo(int channels, int bitDepth, float sampleRate, float duration) {
        this.channels = channels;
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.duration = duration;
    }

    /** @return Number of channels */
    public int getChannels() {
        return channels;
    }

    /** @return Sound clip duration in seconds */
    public float getDuration() {
        return duration;
    }

    /** @return Sample size in bits */
    public int getBitDepth() {
        return bitDepth;
    }

    /** @return Sample rate in Hertz */
    public float getSampleRate() {
        return sampleRate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        AudioInfo other = (AudioInfo) obj;
        // The float fields are compared with ==, so a NaN sample rate or duration makes two
        // separate instances unequal even when every field matches.
        return channels == other.channels && bitDepth == other.bitDepth && sampleRate == other.sampleRate
            && duration == other.duration;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + channels;
        result = prime * result + bitDepth;
        // floatToIntBits turns each float into its raw bit pattern so it can be mixed into the
        // 31-based hash like the int fields.
        result = prime * result + Float.floatToIntBits(sampleRate);
        result = prime * result + Float.floatToIntBits(duration);
        return result;
    }

    @Override
    public String toString() {
        return "Sound channels=" + channels + ", sample=" + sampleRate + " Hz /" + bitDepth + " bit, duration="
            + duration + " s";
    }
}
