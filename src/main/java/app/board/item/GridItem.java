/*
 * Base for items that cover a rectangle of grid cells. It passes layer -1 to BoardItem and keeps
 * the span in cells. The span is written only when it exceeds one cell, and it is part of
 * isSameAs.
 */
package app.board.item;

import app.xml.XmlWriter;

public abstract class GridItem extends BoardItem {

	private final int gridWidthValue, gridHeightValue;

	public GridItem(int column, int row, int gridWidth, int gridHeight) {
		super(column, row, -1);
		this.gridWidthValue = gridWidth;
		this.gridHeightValue = gridHeight;
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		// Write spanning, if used:
		final int gridWidth = getGridWidth();
		final int gridHeight = getGridHeight();
		if (gridWidth > 1) {
			writer.attributeInt("gridWidth", gridWidth);
		}
		if (gridHeight > 1) {
			writer.attributeInt("gridHeight", gridHeight);
		}
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		// The cast expects an item of the same class; any other BoardItem throws
		// ClassCastException.
		final var other = (GridItem) item;
		return super.isSameAs(item) &&
			gridWidthValue == other.gridWidthValue &&
			gridHeightValue == other.gridHeightValue;
	}

	public final int getGridHeight() {
		return gridHeightValue;
	}

	public final int getGridWidth() {
		return gridWidthValue;
	}

}
