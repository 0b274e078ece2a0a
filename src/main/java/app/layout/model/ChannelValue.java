/*
 * Pairs a channel number with a float reading; equality compares both fields, and the hash
 * combines them.
 */
package app.layout.model;

/**
 * A value provided over a channel.
 */
public final class ChannelValue {

    private final int channel;
    private final float value;

    public ChannelValue(int channel, float value) {

        this.channel = channel;
        this.value = value;
    }

    public int getChannel() {

        return channel;
    }

    public float getValue() {

        return value;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other)
            return true;

        if (other == null || ChannelValue.class != other.getClass())
            return false;

        ChannelValue that = (ChannelValue) other;

        return this.channel == that.channel && this.value == that.value;
    }

    @Override
    public int hashCode() {

        // XORs the channel number with the raw bits of the float.
        return channel ^ Float.floatToIntBits(value);
    }

    @Override
    public String toString() {

        return "Channel " + channel + " = " + value;
    }
}
