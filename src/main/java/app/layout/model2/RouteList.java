/*
 * A chain node that stores one Block and a link to the previous node; copyWith builds a new
 * RouteList, so copies keep this type.
 */
package app.layout.model2;

public final class RouteList extends ChainNode<Block,RouteList> {

	public RouteList(Block block, RouteList previous) {
		super(block,previous);
	}

	@Override
	protected RouteList copyWith(Block value, RouteList previous) {
		return new RouteList(value,previous);
	}

}
