/*
 * Sizes a bus station's channels and builds its FeedbackBus handler. The extra-channels option
 * sets the first bus's channel count. createHandler turns the accessory and feedback bus numbers
 * into per-bus sizes and address limits.
 */
package app.station.slx;

import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import c.a.n.d.bus.BusBase;

public class BusConfig extends BusBase {

	public BusConfig(ControlHandler callback) {
		super(callback);
	}

	protected final int[] buildChannelSizes(int count) {
		int[] result = new int[count];
		// Bus 0 holds 112 channels with extra channels on, else 104; every later bus holds 112.
		result[0] = hasExtraChannels() ? 16 * 7 : 16 * 6 + 8;
		for (int i = 1; i < count; i++) {
			result[i] = 16 * 7;
		}
		return result;
	}

	public final boolean hasExtraChannels() {
		return getBoolValue(ConfigVariable.EXTRA_CHANNELS, false);
	}

	public final void setExtraChannels(boolean enabled) {
		setBoolOption(ConfigVariable.EXTRA_CHANNELS, enabled, false);
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		int accessory = getAccessoryBus();
		int[] sizes = buildChannelSizes(Math.max(accessory, getFeedbackBus()) + 1);
		int firstShortAddress = sizes[0] - 1;
		// Example: accessory bus 1 with 112 channels gives (112 - 1) << 3 = 888.
		int maxLongAddress = (sizes[accessory] - 1) << 3;
		return new FeedbackBus(stream, this, firstShortAddress, maxLongAddress, sizes);
	}


}
