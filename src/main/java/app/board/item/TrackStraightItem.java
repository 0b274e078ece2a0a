/*
 * A straight track item that is a directed item, written as "straight-item" like RoadStraightItem.
 */
package app.board.item;

public final class TrackStraightItem extends TrackBaseItem implements DirectedItem {

	public TrackStraightItem(int column, int row, int layer, Direction direction, TrackElement track) {
		super(column, row, layer, direction, track);
	}

	@Override
	public String typeName() {
		return "straight-item";
	}

}
