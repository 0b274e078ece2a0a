/*
 * A grid item with a fixed relay type and an optional link to a relay block. It writes the type as
 * a lowercase attribute after the layer and writes the link as a named block among the extras. It
 * compares equal only when both the type and the linked source match.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.RelayType;
import app.layout.model2.SignalSource;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class RelayItem extends GridItem {

	/**
	 * Volatile so a replacement stored by setRelay is seen across threads. The constructor fills
	 * it with an empty holder so getRelay has a holder from the start.
	 */
	private volatile ClearableHolder<Block>	relay	;
	private final RelayType					type;

	public RelayItem(int column, int row, int layer, int platform, RelayType type) {
		super(column, row, layer, platform);
		this.type = type;
		this.relay = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter out) {
		super.writeLayer(out);
		out.attribute("type", XmlUtil.enumToLowerName(this.type));
	}

	@Override
	protected boolean writeExtras(XmlWriter out) {
		return ControlXmlWriter.writeNamedBlock(out, "relay", getRelay());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		RelayItem relayItem = (RelayItem) item;
		return super.isSameAs(item) && this.type==relayItem.type && getRelay()==relayItem.getRelay();
	}

	@Override
	public String typeName() {
		return "relay-item";
	}

	public SignalSource getRelay() {
		return (SignalSource) this.relay.get();
	}

	public RelayType getType() {
		return this.type;
	}

	public void setRelay(SignalSource relay) {
		// Null clears the link with an empty holder instead of storing null.
		this.relay = (relay == null) ? ClearableHolder.empty() : relay.getElements();
	}
}
