/*
 * A curve road item that keeps a start direction beside its own direction. The start is written
 * only when needed and is part of isSameAs.
 */
package app.board.item;

import app.xml.XmlWriter;

public final class RoadCurveItem extends RoadItem {

	private final Direction start;

	public RoadCurveItem(int column, int row, int layer, Direction start, Direction direction, ItemHandle source) {
		super(column, row, layer, direction, source);
		this.start = start;
	}

	@Override
	protected void writeFollow(XmlWriter writer, Direction from, Direction follow) {
		// Start is omitted when it equals a valid incoming from direction; for example, a from of
		// NONE always writes it.
		if (!from.isValid() || start != from) {
			writer.attribute("start", start.getSymbol());
		}
		super.writeFollow(writer, from, follow);
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (RoadCurveItem) item;
		return super.isSameAs(item) && start == other.start;
	}

	@Override
	public String typeName() {
		return "curve-item";
	}

	public Direction getStart() {
		return start;
	}

}
