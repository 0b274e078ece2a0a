/*
 * A grid item for a crossing with a direction, a crossing type and an optional Junction2 held
 * through its getElements holder. writeLayer adds the direction only when it is valid and always
 * adds the type, and writeExtras writes the junction as a "crossing" block.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.CrossingType;
import app.layout.model2.Junction2;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class CrossingItem extends GridItem {

	private final Direction direction;
	private final CrossingType type;

	private volatile ClearableHolder<Block> holder;

	public CrossingItem(int column, int row, int gridWidth, int gridHeight, Direction direction, CrossingType type) {
		super(column, row, gridWidth, gridHeight);
		this.direction = direction;
		this.type = type;
		holder = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		// NONE has an empty symbol, so it is left out instead of being written as an empty
		// attribute.
		if (getDirection().isValid()) {
			writer.attribute("direction", direction.getSymbol());
		}
		writer.attribute("type", XmlUtil.enumToLowerName(type));
	}

	public Direction getDirection() {
		return direction;
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		return ControlXmlWriter.writeNamedBlock(writer, "crossing", getCrossing());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (CrossingItem) item;
		// Direction, type and junction are all compared by identity, after GridItem has checked
		// the span.
		return super.isSameAs(item) &&
			direction == other.direction &&
			type == other.type &&
			getCrossing() == other.getCrossing();
	}

	@Override
	public String typeName() {
		return "crossing-item";
	}

	public Junction2 getCrossing() {
		return (Junction2) holder.get();
	}

	public CrossingType getType() {
		return type;
	}

	public void setCrossing(Junction2 crossing) {
		holder = crossing == null ?
			ClearableHolder.empty() : crossing.getElements();
	}

}
