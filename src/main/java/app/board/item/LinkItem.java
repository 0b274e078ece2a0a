/*
 * A road item that is also a route source; it shares the "link-item" type name with TrackLinkItem.
 */
package app.board.item;

public final class LinkItem extends RoadItem implements RouteSource {

	public LinkItem(int column, int row, int layer, Direction direction, ItemHandle source) {
		super(column, row, layer, direction, source);
	}

	@Override
	public String typeName() {
		return "link-item";
	}

}
