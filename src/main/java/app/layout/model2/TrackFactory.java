package app.layout.model2;

import app.event.listener.CarListener;
import app.collect.immutable.ImmutableList;
import app.signal.BoundedQueue;
import app.station.Accessory;

/**
 * Factory creating track pieces, also registered as a route slot and locomotive listener.
 */
public interface TrackFactory extends RouteSlot<TrackPiece2, CarListener>, LocomotiveListener<TrackPiece2> {

    TrackPiece2 createTrack(String typeConfig, String targetConfig, CarType trackPattern, boolean bySpeed);

    ImmutableList<BoundedQueue<TrackPiece2>> getQueues();

    /**
     * The owner interface's index of cars by address (null when it has none).
     */
    BoundedQueue<TrackPiece2> forOwner(Accessory owner);

    boolean add(TrackPiece2 car);
}
