/*
 * A feedback grid item for a turntable, with an offset and an optional route element held through
 * its getElements holder. The offset goes into the layer when it is nonzero. The turntable is
 * written as a named accessory ahead of the extras from AbstractFeedbackItem.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.RouteElement;
import app.layout.xml.ControlXmlWriter;
import app.text.TextDirection;
import app.xml.XmlWriter;

public final class TurntableItem extends AbstractFeedbackItem {

	private final int offset;

	private volatile ClearableHolder<Block> holder;

	public TurntableItem(int column, int row, int gridWidth, int gridHeight, TrackElement track, TextDirection orientation, int offset) {
		super(column, row, gridWidth, gridHeight, track, orientation);
		this.offset = offset;
		holder = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		final var turnOffset = getOffset();
		// Zero is left out, so only a nonzero offset such as -2 appears.
		if (turnOffset != 0) {
			writer.attributeInt("offset", turnOffset);
		}
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		// Using | rather than || means the super extras are always written. The result is true if
		// either call returned true.
		return ControlXmlWriter.writeNamedAccessory(writer, getTurntable()) | super.writeExtras(writer);
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (TurntableItem) item;
		return super.isSameAs(item) && offset == other.offset && getTurntable() == other.getTurntable();
	}

	@Override
	public String typeName() {
		return "turntable-item";
	}

	public int getOffset() {
		return offset;
	}

	public RouteElement getTurntable() {
		return (RouteElement) holder.get();
	}

	public void setTurntable(RouteElement turntable) {
		holder = turntable == null ? ClearableHolder.empty() : turntable.getElements();
	}

}
