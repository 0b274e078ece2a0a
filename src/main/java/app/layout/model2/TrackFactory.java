package app.layout.model2;

import app.event.listener.CarListener;

/**
 * Factory creating track pieces, also registered as a route slot and locomotive listener.
 */
public interface TrackFactory extends RouteSlot<TrackPiece2, CarListener>, LocomotiveListener<TrackPiece2> {

    TrackPiece2 createTrack(String typeConfig, String targetConfig, CarType trackPattern, boolean bySpeed);
}
