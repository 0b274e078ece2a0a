/*
 * A relay accessory whose states are AccessoryState values, mapped from integers by
 * AccessoryState.fromValue, and whose relay type is stored under RELAY_TYPE. getAspect, getDevice
 * and getIndicator all return that one stored relay type. The head and tail getters narrow the
 * base class's states to AccessoryState.
 */
package app.signal;

import app.layout.model2.AccessoryState;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DeviceType;
import app.layout.model2.Indicator;
import app.layout.model2.ObjectType;
import app.layout.model2.RelayType;
import app.layout.model2.SignalSource;

public class RelayDevice extends FeedbackItem implements
		SignalSource {

	/**
	 * Create relay.
	 *
	 * @param name
	 *            Name
	 * @param type
	 *            Type
	 * @param position
	 *            Initial state
	 * @param sensor
	 *            Relay type
	 */
	public RelayDevice(final String name, final String type, final AccessoryState position,
	                   final RelayType sensor) {
		// The kind given to the base class is taken from the relay type once, at construction;
		// setAspect later stores only the RELAY_TYPE value.
		super(name, type, position, sensor.getKind());
		storeValue(DecoderProperty.RELAY_TYPE, sensor);
	}

	@Override
	public final void switchToState(final ObjectType id) {
		final RailEventListener ie = getController();
		if (ie == null) {
			applyState(id);
		} else {
			final int len = getLength();
			// With a controller, a zero switch time on an on/off relay sends every state except
			// ACTIVE to onSwitchChanged. Every other case, including ACTIVE, goes to
			// onSpeedChanged with the switch time.
			if (len == 0 && getAspect().isOnOff()
					&& id != AccessoryState.ACTIVE) {
				ie.onSwitchChanged(this, id);
			} else {
				ie.onSpeedChanged(this, id, len);
			}
		}
	}

	@Override
	public final void setAspect(final RelayType prio) {
		putValue(DecoderProperty.RELAY_TYPE, prio);
	}

	@Override
	public final DeviceType getType() {
		return DeviceType.RELAY;
	}

	@Override
	public Indicator getIndicator() {
		return getDevice();
	}

	@Override
	public final Class<? extends ObjectType> getNodeType() {
		return AccessoryState.class;
	}

	@Override
	public final AccessoryState getHead() {
		return (AccessoryState) super.getHead();
	}

	@Override
	public final AccessoryState getTail() {
		return (AccessoryState) super.getTail();
	}

	@Override
	public final AccessoryState getNodeAt(final int ix) {
		return AccessoryState.fromValue(ix);
	}

	@Override
	public final RelayType getDevice() {
		return getAspect();
	}

	@Override
	public final RelayType getAspect() {
		return getValue2(DecoderProperty.RELAY_TYPE, RelayType.class);
	}
}
