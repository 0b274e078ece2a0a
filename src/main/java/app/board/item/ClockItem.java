/*
 * A grid item for a clock that adds only the "clock-item" type name to GridItem.
 */
package app.board.item;

public final class ClockItem extends GridItem {

	public ClockItem(int column, int row, int gridWidth, int gridHeight) {
		super(column, row, gridWidth, gridHeight);
	}

	@Override
	public String typeName() {
		return "clock-item";
	}

}
