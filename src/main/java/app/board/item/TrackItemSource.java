/*
 * An item source whose source is a track element.
 */
package app.board.item;

public interface TrackItemSource extends ItemSource {

	TrackElement getSource();

}
