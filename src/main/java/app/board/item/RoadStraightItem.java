/*
 * A straight road item that is a directed item; it shares the "straight-item" type name with
 * TrackStraightItem.
 */
package app.board.item;

public final class RoadStraightItem extends RoadItem implements DirectedItem {

	public RoadStraightItem(int column, int row, int layer, Direction direction, ItemHandle source) {
		super(column, row, layer, direction, source);
	}

	@Override
	public String typeName() {
		return "straight-item";
	}

}
