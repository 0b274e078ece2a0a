/*
 * A handle around an optional rail device, held as the holder from the device's getElements;
 * equality and hashing are based on that holder.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.RailDevice;
import app.xml.XmlWriter;

public final class LaneGroup implements ItemHandle {

	private final ClearableHolder<RailDevice> device;

	public LaneGroup(RailDevice device) {
		this.device = device != null ?
			device.getElements() : ClearableHolder.emptyOf(RailDevice.class);
	}

	public final boolean sameGroup(LaneGroup other) {
		// Compares holders by identity, so two groups match only when they wrap the very same
		// holder.
		return device == other.device;
	}

	@Override
	public RailDevice getBlock() {
		return currentDevice();
	}

	public RailDevice currentDevice() {
		return device.get();
	}

	@Override
	public final boolean equals(Object other) {
		return this == other ||
			null != other && LaneGroup.class == other.getClass() &&
				sameGroup((LaneGroup) other);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		return "LaneGroup: " + currentDevice();
	}

	@Override
	public void writeBody(XmlWriter writer) {
		// Writes the start of a "lane" tag, with a name attribute only when a device is present.
		final var controller = currentDevice();
		writer.startTag(typeName());
		if (controller != null) {
			writer.attribute("name", controller.getName());
		}
		writer.closeStartTag();
	}

	@Override
	public String typeName() {
		return "lane";
	}

}
