/*
 * A track item that can be linked to a decoupler block. The link is held as a holder of the
 * source's elements, written as a named block among the extras, and compared by identity in
 * isSameAs.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.SignalSource2;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

public final class DecouplerItem extends TrackBaseItem {

	/**
	 * Volatile so a holder swapped in by setDecoupler is seen by other threads. It starts empty so
	 * getDecoupler has a holder to read before any link is set.
	 */
	private volatile ClearableHolder<Block>	decoupler	= ClearableHolder.empty();

	public DecouplerItem(int column, int row, int layer, Direction direction, TrackElement base) {
		super(column, row, layer, direction, base);
	}

	@Override
	protected boolean writeExtras(XmlWriter out) {
		return ControlXmlWriter.writeNamedBlock(out, "decoupler", getDecoupler());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		DecouplerItem decouplerItem = (DecouplerItem) item;
		return super.isSameAs(item) && getDecoupler()==decouplerItem.getDecoupler();
	}

	@Override
	public String typeName() {
		return "decoupler-item";
	}

	public SignalSource2 getDecoupler() {
		return (SignalSource2) this.decoupler.get();
	}

	public void setDecoupler(SignalSource2 decoupler) {
		// Null clears the link by storing an empty holder rather than null.
		this.decoupler = (decoupler == null) ? ClearableHolder.empty() : decoupler.getElements();
	}
}
