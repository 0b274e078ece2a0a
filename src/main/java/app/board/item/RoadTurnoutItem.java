/*
 * A turnout on a road that uses an item handle as its element and reports the ROAD kind;
 * everything else comes from TurnoutItemBase.
 */
package app.board.item;

import app.layout.model2.SectionOptions;

public final class RoadTurnoutItem extends TurnoutItemBase<ItemHandle> implements ItemSource2 {

	public RoadTurnoutItem(int column, int row, int layer, Direction direction, ItemHandle element, SectionOptions options, int step) {
		super(column, row, layer, direction, element, options, step);
	}

	@Override
	public ItemKind getKind() {
		return ItemKind.ROAD;
	}

}
