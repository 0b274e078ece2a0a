/*
 * An item source that also reports the direction it points in.
 */
package app.board.item;

public interface DirectedItem extends ItemSource {

	Direction getDirection();

}
