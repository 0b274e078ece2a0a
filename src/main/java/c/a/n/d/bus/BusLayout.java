/*
 * Configuration for the bus interface: it stores the bus count, defaulting to 1, and builds the
 * BusController. createHandler takes the per-bus channel sizes from buildChannelSizes, uses the
 * first size minus one as the first bus and computes a channel offset for the accessory bus.
 */
package c.a.n.d.bus;

import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.station.slx.BusConfig;

public final class BusLayout extends BusConfig {
    public BusLayout(ControlHandler parentConfig) {
        super(parentConfig);
    }


    @Override
    public BusController createHandler(DuplexStream ch) {
        int[] offsets = buildChannelSizes(getBusCount());
        int primaryBusIndex = getAccessoryBus();
        int primaryBus = offsets[0];
        int busOffset = computeBusOffset(primaryBusIndex, offsets);

        return new BusController(ch, this, primaryBus - 1, busOffset, offsets);
    }

    /**
     * In range, the result is (offsets[index] - 1) * 8. An undefined or out-of-range index
     * switches to the last bus and adds index * 8000. Example: two entries, index -1 and
     * offsets[1] = 5 give 8000 + 4 * 8 = 8032.
     */
    private static int computeBusOffset(int primaryBusIndex, int... offsets) {
        int absolute = 0;
        if (primaryBusIndex < 0 || primaryBusIndex >= offsets.length) {
            //Undefined or outside range: use highest bus.
            primaryBusIndex = offsets.length - 1;
            absolute = primaryBusIndex * 8000;
        }

        return absolute + (offsets[primaryBusIndex] - 1) * 8;
    }


    public final void setBusCount(int busCount) {
        setIntOption(ConfigVariable.BUS_COUNT, busCount, 1);
    }


    public final int getBusCount() {
        return getIntValue(ConfigVariable.BUS_COUNT, 1);
    }
}
