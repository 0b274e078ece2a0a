/*
 * A track item source that is also a directed source, and redeclares getDirection.
 */
package app.board.item;

public interface DirectedTrackItem extends TrackItemSource, DirectedSource {

	@Override
	Direction getDirection();

}
