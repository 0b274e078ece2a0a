/*
 * A callback interface that is also a TrackFactory and a layout presenter of TrackPiece2 items
 * with CarListener listeners. Apart from the redeclared add, each method reports one event for one
 * track piece: settings, commands received, queued and processed, route info and state, pulses
 * with distance and time, range, and connection changes. onPowerChanged is the only method that
 * takes no track piece.
 */
package app.signal;

import app.event.listener.CarListener;
import app.layout.model2.LaneReservation;
import app.layout.model2.LayoutPresenter;
import app.layout.model2.PropertyKey5;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackPiece2;
import app.layout.model2.VehicleControl;
import app.pathing.RouteInfo;
import app.pathing.RouteState;

public interface RelayListener extends TrackFactory,
        LayoutPresenter<TrackPiece2, PropertyKey5, CarListener> {
	@Override
	boolean add(TrackPiece2 car);

	void onSettingUpdated(TrackPiece2 disc, LaneReservation txt);

	void onCommandReceived(TrackPiece2 disc, VehicleControl call);

	void onCommandProcessed(TrackPiece2 disc, VehicleControl call);

	void onInit(TrackPiece2 disc, RouteInfo act);

	void onSettingChanged(TrackPiece2 disc, LaneReservation txt);

	void onStatusChanged(TrackPiece2 disc, RouteState act);

	void onPulse(TrackPiece2 disc, double dist, long time);

	void onBlockUpdated(TrackPiece2 disc, RouteInfo act);

	void onRangeChanged(TrackPiece2 disc, float now, float range);

	void onDisconnected(TrackPiece2 disc);

	void onConnected(TrackPiece2 disc);

	void onCommandQueued(TrackPiece2 disc, VehicleControl call);

	void onPowerChanged(boolean online);

	void onDone(TrackPiece2 disc, RouteState act);

}
