/*
 * Keeps a set of Marker items and attaches the shared subject as a listener to each added
 * TrackPiece2, detaching it again on removal; other markers are stored without any listener work.
 */
package app.signal;

import app.event.listener.ListenerSupport;
import app.layout.model2.TrackPiece2;

public final class TrackRouteVisitor extends ListenerSet<Marker, ListenerSupport> {

	public TrackRouteVisitor(final ListenerSupport subject) {
		super(subject);
	}

	@Override
	public void onAdded(Marker item, ListenerSupport subject) {
		if (item instanceof TrackPiece2) {
			((TrackPiece2) item).addListener(subject);
		}
	}

	@Override
	public void onRemoved(Marker item, ListenerSupport subject) {
		if (item instanceof TrackPiece2) {
			((TrackPiece2) item).removeListener(subject);
		}
	}
}
