/*
 * A queued event that carries a float reading and its unit for one address. It is delivered only
 * to ValueHandler listeners through setFloatValue, and any other listener is ignored. A newer
 * reading supersedes an older FloatDevice for the same address, whatever the values are.
 */
package app.station;

import app.queue2.QueueEntry;

import java.io.IOException;

public final class FloatDevice extends DeviceMessage {
	private final float value;
	private final String unit;

	public FloatDevice(final int address, final float value, final String unit) {
		super(address);
		this.value = value;
		this.unit = unit;
	}

	@Override
	public void onEvent(AccessoryHandler listener) throws IOException {
		if (listener instanceof ValueHandler) {
			((ValueHandler) listener).setFloatValue(this.address, this.value, this.unit);
		}
	}

	@Override
	public final void appendTo(final StringBuilder builder) {
		super.appendTo(builder);
		builder.append(", value=");
		builder.append(this.value);
		builder.append(", name=");
		// The unit is printed under the label "name".
		builder.append(this.unit);
	}

	@Override
	public final boolean supersedes(final QueueEntry that) {
		// For example, a FloatDevice at address 5 supersedes any FloatDevice at address 5 but
		// never a MeasuringDevice at address 5.
		if (that instanceof FloatDevice) {
			final FloatDevice other = (FloatDevice)that;
			return this.address == other.address;
		} else {
			return false;
		}
	}
}
