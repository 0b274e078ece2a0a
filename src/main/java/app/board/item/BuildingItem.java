/*
 * A grid item for a building that adds only the "building-item" type name to its grid span.
 */
package app.board.item;

public final class BuildingItem extends GridItem {

	public BuildingItem(int column, int row, int gridWidth, int gridHeight) {
		super(column, row, gridWidth, gridHeight);
	}

	@Override
	public String typeName() {
		return "building-item";
	}

}
