/*
 * A grid item at a column, row and layer that passes a platform value to GridItem and is typed
 * platform-item.
 */
package app.board.item;

public final class PlatformItem extends GridItem {

	public PlatformItem(int column, int row, int layer, int platform) {
		super(column, row, layer, platform);
	}

	@Override
	public String typeName() {
		return "platform-item";
	}
}
