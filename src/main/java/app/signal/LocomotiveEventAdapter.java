/*
 * Adapts channel events into calls on the inherited channel methods and, where a measurement or
 * calibration change results, reports it to the info server. Server messages are skipped when no
 * server exists or it has no connections.
 */
package app.signal;

import app.io2.EventType;
import app.layout.model2.DeviceAddress;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;
import app.layout.model2.SignalLookup;
import app.station.Accessory;

public final class LocomotiveEventAdapter extends ChannelDevice {
	
	public LocomotiveEventAdapter(ComponentProvider deps) {
		super(deps);
	}

	@Override
	public void onDeleted(DeviceAddress addressRef) {
		configureChannel(addressRef);
	}

	@Override
	public void setLabel(DeviceAddress addressRef, float propertyValue, String propertyName) {
		changeChannelText(addressRef, propertyValue, propertyName);
	}

	@Override
	public void assignState(RollingStockType type, SignalLookup inputMapRef) {
		// Sent only when the calibration changed and at least one client is connected.
		if (applyCalibration(type, inputMapRef)) {
			final InfoServer c = getInfoServer();
			if (c != null && c.hasConnections()) {
				c.getResponder().sendPropertyWithMeasurements(EventType.PROPERTY_CHANGED, type, inputMapRef);
			}
		}
	}

	@Override
	public void applyEffect(DeviceAddress channelRef, Measurable measureRef) {
		notifyChannelSet(channelRef, measureRef);
		final InfoServer c = getInfoServer();
		if (c != null && c.hasConnections()) {
			final Accessory accessory = findChannelOwner(channelRef);
			// The local notification above always runs first; the server message also carries the
			// accessory that owns the channel.
			c.getResponder().sendMeasurements(accessory, channelRef, EventType.FINISH, measureRef);
		}
	}

	@Override
	public void onSelected(DeviceAddress targetRef) {
		stopChannel(targetRef);
	}

	@Override
	public void onCleared(DeviceAddress channelRef) {
		notifyChannelCleared(channelRef);
		final InfoServer c = getInfoServer();
		if (c != null && c.hasConnections()) {
			final Accessory accessory = findChannelOwner(channelRef);
			// Mirrors applyEffect, but sends a START event without a measurement.
			c.getResponder().sendMeasurements(accessory, channelRef, EventType.START);
		}
	}
}
