/*
 * A feedback grid item for a transfer table, with a direction and an optional Layout held through
 * its getElements holder. The direction goes into the layer when it is valid. The layout is
 * written as a named accessory ahead of the extras written by AbstractFeedbackItem.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.Layout;
import app.layout.xml.ControlXmlWriter;
import app.text.TextDirection;
import app.xml.XmlWriter;

public final class TransferTableItem extends AbstractFeedbackItem {

	private final Direction direction;

	/**
	 * Only setLayout fills this with a value, which lets getLayout cast to Layout.
	 */
	private volatile ClearableHolder<Block> holder;

	public TransferTableItem(int column, int row, int gridWidth, int gridHeight, TrackElement track, Direction direction, TextDirection orientation) {
		super(column, row, gridWidth, gridHeight, track, orientation);
		this.direction = direction;
		holder = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		if (getDirection().isValid()) {
			writer.attribute("direction", direction.getSymbol());
		}
	}

	public Direction getDirection() {
		return direction;
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		// The non-short-circuit | makes the super call run even after the accessory was written.
		// The result is true if either call returned true.
		return ControlXmlWriter.writeNamedAccessory(writer, getLayout()) | super.writeExtras(writer);
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (TransferTableItem) item;
		return super.isSameAs(item) && direction == other.direction && getLayout() == other.getLayout();
	}

	@Override
	public String typeName() {
		return "transfer-table-item";
	}

	public Layout getLayout() {
		return (Layout) holder.get();
	}

	public void setLayout(Layout layout) {
		holder = layout == null ? ClearableHolder.empty() : layout.getElements();
	}

}
