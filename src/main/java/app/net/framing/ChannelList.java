/*
 * Registry of multiplex channels whose number of slots is fixed at construction, printed with the
 * Channel label.
 */
package app.net.framing;

import app.station.ItemRegistry;

public class ChannelList extends ItemRegistry<MultiplexChannel> {

    public ChannelList(int size) {
        super(new MultiplexChannel[size]);
    }

    @Override
    public String toString() {
        return toDebugString("Channel");
    }
}
