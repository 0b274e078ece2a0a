/*
 * A road item placed at a column, row and layer and reported under the type name direction-item.
 */
package app.board.item;

public final class DirectionItem extends RoadItem {

	public DirectionItem(int column, int row, int layer, Direction direction, ItemHandle handle) {
		super(column, row, layer, direction, handle);
	}

	@Override
	public String typeName() {
		return "direction-item";
	}
}
