/*
 * Joins an item group with a directed source and redeclares getDirection to return a Direction.
 */
package app.board.item;

public interface ItemSource2 extends ItemGroup, DirectedSource {

	/** {@inheritDoc} */
	@Override
	Direction getDirection();
}
