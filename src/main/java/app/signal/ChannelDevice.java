package app.signal;

import app.event.listener.StateListener;
import app.layout.model2.DeviceAddress;
import app.layout.model2.FeedbackDuo;
import app.layout.model2.LayoutListener;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;
import app.layout.model2.SignalLookup;
import app.station.Accessory;
import app.station.FloatDevice;
import app.station.MeasuringDevice;

import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ChannelDevice extends ObservableItem<StateListener> implements LayoutListener {

	private static final Logger LOGGER = Logger.getLogger(ChannelDevice.class.getName());

	/**
	 * Guarded by this object's monitor in applyCalibration and findState.
	 */
	private final EnumMap<RollingStockType, SignalLookup> channelConfigs = new EnumMap<>(
			RollingStockType.class);

	protected ChannelDevice(final ComponentProvider provider) {
		super(provider);
	}

	private void notifyConfigChanged(final RollingStockType categ,
	                                 final StateListener id) {
		id.onItemChanged(this, categ);
	}

	private void notifyChannelState(final DeviceAddress dev, final Measurable meas, final StateListener id) {
		id.onStateChanged(this, dev, meas);
	}

	private void notifyChannelRemoved(final DeviceAddress dev, final StateListener id) {
		id.onStateCleared(this, dev);
	}

	@Override
	public final boolean applyCalibration(final RollingStockType categ, final SignalLookup em) {
		boolean changed;
		synchronized (this) {
			// put returns the previous entry, so an absent or different one counts as a change. em
			// must not be null. Listeners run after the lock is released.
			changed = !em.equals(channelConfigs.put(categ, em));
		}
		if (changed) {
			notifyChannelChanged(categ);
		}
		return changed;
	}

	/**
	 * Send a start request for the channel to the accessory owning it.
	 *
	 * @param addr
	 *            Channel address
	 */
	protected final void configureChannel(final DeviceAddress addr) {
		// With no owning accessory the request is dropped and only logged.
		final Accessory pp = findChannelOwner(addr);
		if (pp != null) {
			// true starts the channel; stopChannel sends false.
			pp.setObserver(new MeasuringDevice(addr.getAddress(), true));
		} else if (LOGGER.isLoggable(Level.CONFIG)) {
			LOGGER.config("Could not configure " + addr);
		}
	}

	protected final Accessory findChannelOwner(final DeviceAddress addr) {
		for (final Accessory c : getStore()) {
			for (final DeviceAddress ca : c.getMeasurementDevices()) {
				// Addresses match by reference, not equals, and the first owner in store order
				// wins.
				if (ca == addr) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Send a new value and text for the channel to the accessory owning it.
	 *
	 * @param addr
	 *            Channel address
	 * @param pos
	 *            New value
	 * @param text
	 *            Text to show
	 */
	protected final void changeChannelText(final DeviceAddress addr,
	                                       final float pos, final String text) {
		final Accessory pp = findChannelOwner(addr);
		if (pp != null) {
			pp.setObserver(new FloatDevice(addr.getAddress(), pos, text));
		} else if (LOGGER.isLoggable(Level.CONFIG)) {
			LOGGER.config("Could not change text for " + addr);
		}
	}

	/**
	 * Notify definition change.
	 *
	 * @param categ
	 */
	protected final void notifyChannelChanged(final RollingStockType categ) {
		notifyListeners(id -> notifyConfigChanged(categ, id));
	}

	/**
	 * Notify channel state change.
	 */
	protected final void notifyChannelSet(final DeviceAddress addr, final Measurable props) {
		notifyListeners(id -> notifyChannelState(addr, props, id));
	}

	/**
	 * Notify channel state removal.
	 *
	 * @param disc
	 */
	protected final void notifyChannelCleared(final DeviceAddress disc) {
		notifyListeners(id -> notifyChannelRemoved(disc, id));
	}

	/**
	 * Send a stop request for the channel to the accessory owning it.
	 *
	 * @param addr
	 *            Channel address
	 */
	protected final void stopChannel(final DeviceAddress addr) {
		final Accessory pp = findChannelOwner(addr);
		if (pp != null) {
			pp.setObserver(new MeasuringDevice(addr.getAddress(), false));
		} else if (LOGGER.isLoggable(Level.CONFIG)) {
			LOGGER.config("Could not stop " + addr);
		}
	}

	@Override
	public synchronized SignalLookup findState(final RollingStockType categ) {
		final SignalLookup em = channelConfigs.get(categ);
		// Unknown categories yield the default duo instead of null.
		return em == null ? FeedbackDuo.DEFAULT_DUO : em;
	}
}
