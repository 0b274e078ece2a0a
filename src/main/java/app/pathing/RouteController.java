/*
 * Base for route providers that check stations against the route map obtained from a
 * RouteController2, and that forward release and stop to it. canPass and canEnter are the
 * admission checks subclasses use; close does nothing.
 */
package app.pathing;

import app.layout.model2.CarControlOption;
import app.layout.model2.LaneDirection;
import app.layout.model2.RailDevice;
import app.layout.model2.RailwayView;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.signal.CarList;
import app.signal.VehicleUtils;

public abstract class RouteController implements RouteProvider {
	private final RouteController2 controller;
	
	public RouteController(RouteController2 controller) {
		this.controller = controller;
	}
	
	protected final boolean canPass(RailDevice station, TrackSide getter) {
		if (!getter.isSet()) {
			return false;
		}
		if (getter.isPrev()) {
			LaneDirection pos = station.getPosition();
			// On the prev side, a station that is on blocks passage. A preferred station also
			// blocks it unless flashing blue is on for the context, because && binds tighter than
			// ||.
			if (pos.isOn() || pos.isPreferred() && !VehicleUtils.isFlashingBlueOn(getContext())) {
				return false;
			}
		}
		TrackPiece2 piece = getContext();
		if (!station.getState().canUse(piece.getCarType())) {
			return false;
		}
		return piece.getPermissions().allows(station, getter);
	}
	protected final boolean canEnter(TrackLocation host) {
		RailDevice station = host.getNode();
		if (!station.isLocked()) {
			return false;
		}
		CarList cars = station.getPosition2();
		int carCount = cars.size();
		int maxCars = station.getCount();
		// Cars already present must face the host's direction, and a limit of zero means no limit.
		// With a limit of 3, the station admits at 2 cars and refuses at 3.
		boolean canFit = (carCount == 0 || cars.getDirection() == host.getPosition3()) &&
				(maxCars == 0 || carCount < maxCars);
		return canFit;
	}
	
	public final TrackPiece2 getContext() {
		return controller.getRouteMap();
	}
	protected final void release() {
		controller.stop();
	}
	protected final void stop() {
		controller.finish();
	}
	
	/**
	 * Whether the layout's car option STRICT_FEEDBACKS is set.
	 */
	public final boolean isClear() {
		RailwayView s = getContext().getLayoutEditor().getDisplay();
		// A missing display counts as the option not being set.
		return s != null && s.getDirections().contains(CarControlOption.STRICT_FEEDBACKS);
	}
	
	@Override
	public void close() {
	}
}
