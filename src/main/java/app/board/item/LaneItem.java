/*
 * A road item with a text orientation, which is written as a "text" attribute on its layer and
 * compared in isSameAs.
 */
package app.board.item;

import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class LaneItem extends RoadItem {

	private final TextDirection orientation;

	public LaneItem(int column, int row, int layer, Direction direction, ItemHandle source, TextDirection orientation) {
		super(column, row, layer, direction, source);
		this.orientation = orientation;
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		// Horizontal is the case left unwritten, so only other orientations appear, as a
		// lower-case enum name.
		if (!orientation.isHorizontal()) {
			writer.attribute("text", XmlUtil.enumToLowerName(orientation));
		}
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (LaneItem) item;
		return super.isSameAs(item) && orientation == other.orientation;
	}

	@Override
	public String typeName() {
		return "lane-item";
	}

	public TextDirection getOrientation() {
		return orientation;
	}

}
