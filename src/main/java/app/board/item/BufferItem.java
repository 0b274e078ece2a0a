/*
 * A track item for a buffer, written under the "buffer-item" type name.
 */
package app.board.item;

public final class BufferItem extends TrackBaseItem {

	public BufferItem(int column, int row, int layer, Direction direction, TrackElement track) {
		super(column, row, layer, direction, track);
	}

	@Override
	public String typeName() {
		return "buffer-item";
	}

}
