/*
 * A turnout on track that uses a track element as its element and reports the TRACK kind;
 * everything else comes from TurnoutItemBase.
 */
package app.board.item;

import app.layout.model2.SectionOptions;

public final class TrackTurnoutItem extends TurnoutItemBase<TrackElement> implements DirectedTrackItem {

	public TrackTurnoutItem(int column, int row, int layer, Direction direction, TrackElement element, SectionOptions options, int step) {
		super(column, row, layer, direction, element, options, step);
	}

	@Override
	public ItemKind getKind() {
		return ItemKind.TRACK;
	}

}
