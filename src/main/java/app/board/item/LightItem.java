/*
 * A grid item for a light of some LightType, optionally tied to a signal kept through the signal's
 * getElements holder. The type is written as a layer attribute and the signal as a "light" block.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.LightType;
import app.layout.model2.Signal;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class LightItem extends GridItem {

	private final LightType type;

	/**
	 * Declared as Block, but setSignal is the only place that fills it with a value, which lets
	 * getSignal cast to Signal.
	 */
	private volatile ClearableHolder<Block> holder;

	public LightItem(int column, int row, int gridWidth, int gridHeight, LightType type) {
		super(column, row, gridWidth, gridHeight);
		this.type = type;
		holder = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		writer.attribute("type", XmlUtil.enumToLowerName(type));
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		return ControlXmlWriter.writeNamedBlock(writer, "light", getSignal());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (LightItem) item;
		// Type and signal are both compared by identity.
		return super.isSameAs(item) && type == other.type && getSignal() == other.getSignal();
	}

	@Override
	public String typeName() {
		return "light-item";
	}

	public LightType getType() {
		return type;
	}

	public Signal getSignal() {
		return (Signal) holder.get();
	}

	public void setSignal(Signal signal) {
		holder = signal == null ? ClearableHolder.empty() : signal.getElements();
	}

}
