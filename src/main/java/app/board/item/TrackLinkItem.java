/*
 * A track item that is also a route source, written under the same "link-item" name as LinkItem.
 */
package app.board.item;

public final class TrackLinkItem extends TrackBaseItem implements RouteSource {

	public TrackLinkItem(int column, int row, int layer, Direction direction, TrackElement track) {
		super(column, row, layer, direction, track);
	}

	@Override
	public String typeName() {
		return "link-item";
	}

}
