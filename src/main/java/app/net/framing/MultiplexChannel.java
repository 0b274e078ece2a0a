/*
 * Addressable item built from a number and an address that holds two extra values: one returned by
 * getChannel and printed as mode, and a step count that only toString uses.
 */
package app.net.framing;

import app.station.AddressableItem;

/**
 * Mapping of channel to an address
 */
public final class MultiplexChannel extends AddressableItem<MultiplexChannel> {

    private final int channel;
    private final int stepCount;

    public MultiplexChannel(int number, int address, int channel, int stepCount) {
        super(number,address);
        this.channel = channel;
        this.stepCount = stepCount;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return describe("Channel") + ", mode=" + channel + ", stepCount=" + stepCount;
    }
}
