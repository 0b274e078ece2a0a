/*
 * An item source that also exposes the handle it comes from.
 */
package app.board.item;

public interface ItemGroup extends ItemSource {

	ItemHandle getSource();
}
