/*
 * A queued event saying whether measuring is on for one address. It is forwarded to ValueHandler
 * listeners as setBooleanValue and ignored by any other listener. A newer instance supersedes an
 * older MeasuringDevice at the same address.
 */
package app.station;

import app.queue2.QueueEntry;

import java.io.IOException;

public final class MeasuringDevice extends DeviceMessage {
	private final boolean measuring;

	public MeasuringDevice(int address, boolean measuring) {
		super(address);
		this.measuring = measuring;
	}

	@Override
	public void onEvent(AccessoryHandler listener) throws IOException {
		if (listener instanceof ValueHandler) {
			((ValueHandler) listener).setBooleanValue(this.address, this.measuring);
		}
	}

	@Override
	public final void appendTo(final StringBuilder builder) {
		super.appendTo(builder);
		builder.append(", measuring=");
		builder.append(this.measuring);
	}

	@Override
	public final boolean supersedes(final QueueEntry that) {
		// Only events of the same type are compared, so a FloatDevice at the same address is never
		// superseded by this one.
		if (that instanceof MeasuringDevice) {
			final MeasuringDevice other = (MeasuringDevice)that;
			return this.address == other.address;
		} else {
			return false;
		}
	}
}
