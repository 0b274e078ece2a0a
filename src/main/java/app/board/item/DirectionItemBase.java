/*
 * A track-based item that reports the same type name, direction-item, as the road-based
 * DirectionItem.
 */
package app.board.item;

public final class DirectionItemBase extends TrackBaseItem {

	public DirectionItemBase(int column, int row, int layer, Direction direction, TrackElement base) {
		super(column, row, layer, direction, base);
	}

	@Override
	public String typeName() {
		return "direction-item";
	}
}
