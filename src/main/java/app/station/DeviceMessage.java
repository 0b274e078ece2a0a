/*
 * Base for queued device events tied to one integer address. Subclasses call appendTo first, then
 * add their own fields after the address.
 */
package app.station;

import app.queue2.QueueItem;

public abstract class DeviceMessage extends QueueItem implements EventListener {
	protected final int address;

	protected DeviceMessage(final int address) {
		this.address = address;
	}

	@Override
	public void appendTo(final StringBuilder builder) {
		builder.append("\nDevice: ");
		builder.append(this.address);
	}
}
