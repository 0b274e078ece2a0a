/*
 * Models a decoupler accessory whose impulse type, kept in the property map, decides both how
 * state requests are sent and which states are offered. Without a controller, a requested state is
 * applied locally. With a controller, a pulse decoupler sends only ACTIVE through onSpeedChanged
 * with 0 and routes every other state to onSwitchChanged; other types pass the item's length to
 * onSpeedChanged. For pulse types on a single address, matching feedback maps straight to ACTIVE
 * or INACTIVE before the inherited decoding.
 */
package app.signal;

import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryState3;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecouplerState;
import app.layout.model2.DeviceType;
import app.layout.model2.ImpulseType;
import app.layout.model2.Indicator;
import app.layout.model2.ObjectType;
import app.layout.model2.SignalSource2;

/**
 * Implementation for decouplers (as accessories).
 */
public class DecouplerItem extends FeedbackItem implements SignalSource2 {

	/**
	 * The impulse type is stored directly, so getSignal() works before any controller is
	 * attached.
	 */
	public DecouplerItem(String name, String secondaryName, ImpulseType impulse) {
		super(name, secondaryName, DecouplerState.INACTIVE, impulse.getKind());
		storeValue(DecoderProperty.DECOUPLER_TYPE, impulse);
	}
	
	@Override
	public final void switchToState(ObjectType state) {
		RailEventListener k = getController();
		if (k == null)
			applyState(state);
		else {
			int su;
			// Pulse and non-pulse types differ here: only the pulse branch can bypass
			// onSpeedChanged.
			if (getSignal().isPulse()) {
				if (state == DecouplerState.ACTIVE) {
					su = 0;
				} else {
					k.onSwitchChanged(this, state);
					return;
				}
			} else
				su = getLength();
			k.onSpeedChanged(this, state, su);
		}
	}
	
	@Override
	public final DeviceType getType() {
		return DeviceType.DECOUPLER;
	}
	
	@Override
	public Indicator getIndicator() {
		return getDevice();
	}
	
	@Override
	public final Class<DecouplerState> getNodeType() {
		return DecouplerState.class;
	}

	@Override
	public boolean hasNode(final ObjectType state) {
		// Hidden states are never offered, and pulse types also omit INACTIVE.
		return !state.isHidden() &&
				(state != DecouplerState.INACTIVE || !getSignal().isPulse());
	}
	
	@Override
	public final DecouplerState getNodeAt(int i) {
		return DecouplerState.fromValue(i);
	}
	
	@Override
	public final ImpulseType getDevice() {
		return getSignal();
	}
	
	@Override
	public final ImpulseType getSignal() {
		return getValue2(DecoderProperty.DECOUPLER_TYPE, ImpulseType.class);
	}
	
	@Override
	public String toString() {
		String i = getLabel();
		String desc = getDescription();
		// Addresses come first, then the label and an optional description, giving "<addresses> :
		// Name / desc".
		StringBuilder sb = new StringBuilder(i.length() + 10 + desc.length());
		AbstractAccessory.appendAddresses(sb, getSwitchState());
		sb.append(" : ").append(i);
		if (desc.length() > 0)
			sb.append(" / ").append(desc);
		return sb.toString();
	}

	@Override
	public final ObjectType createNode(int data1, AccessoryState3 direction, boolean on) {
		if (getSignal().isPulse()) {
			Address addr = getSwitchState();
			// Only a single-address setup with no tail is matched. For example, head number 12, a
			// matching direction and on=true yield ACTIVE; anything else falls through to the
			// inherited decoding.
			if (addr != null && addr.getTail() == null) {
				Address4 head = addr.getHead();
				if (head.getNumber() == data1 && head.getDirection() == direction)
					return on ? DecouplerState.ACTIVE : DecouplerState.INACTIVE;
			}
		}
		return super.createNode(data1, direction, on);
	}
}
