/*
 * Starts, winds down and stops automatic routing for one track piece, held as this task's data.
 * start picks a provider, TripPlanner when no locomotive is given and CandidateSearch otherwise,
 * and installs it only if it reports ready. It then applies automatic mode and, under the
 * conditions checked there, marks the route ACTIVE and switches the main light on. stop undoes an
 * active route in order: stop the vehicle, reset the state to NONE, switch the light off, drop the
 * provider. finish only marks an active route as FINISHING.
 */
package app.pathing;

import app.event.listener.ObjectSet;
import app.layout.model2.CarOption;
import app.layout.model2.Locomotive2;
import app.layout.model2.LayoutEditor;
import app.layout.model2.ModeHolder;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TrackPiece2;
import app.layout.model2.VehicleControl;
import app.signal.VehicleUtils;

public final class RouteController2 extends RouteTask<TrackPiece2, Locomotive2> {

	public RouteController2(final TaskScheduler factory, final LayoutEditor context,
			final TrackPiece2 trackInfo, final ObjectSet<TrackPiece2> pinnedTask) {
		super(factory, context, trackInfo, pinnedTask);
	}

	/**
	 * Switches the main light if automatic lights are configured for the
	 * track info.
	 * 
	 * @param trackInfo the track info
	 * @param enabled   if the state should be on
	 */
	private static void setLightsFor(final TrackPiece2 trackInfo, final boolean enabled) {
		// Only pieces flagged AUTO_LIGHT get their lamp switched, and a negative index means there
		// is no "light.main" pin to switch.
		final boolean updateLamps = trackInfo.hasFlag(CarOption.AUTO_LIGHT);
		if (updateLamps) {
			final int lightState = trackInfo.getPinTable().indexOfKey("light.main");
			if (lightState >= 0) {
				trackInfo.setFunction2(lightState, enabled);
			}
		}
	}

	public void finish() {
		final TrackPiece2 routeMap = getRouteMap();
		if (routeMap.getRouteState().isActive()) {
			routeMap.setRouteState(RouteState.FINISHING);
		}
	}

	final TrackPiece2 getRouteMap() {
		return this.getData();
	}

	public void start(final Locomotive2 locomotiveInfo, final VehicleControl control) {
		final TrackPiece2 routeMap = getRouteMap();
		// Any state other than NONE counts as active, FINISHING included, so a route that is
		// finishing cannot be started again here.
		if (routeMap.getRouteState().isActive()) {
			// Route already engaged
			return;
		} else {
			final RouteProvider provider;
			if (locomotiveInfo == null) {
				provider = new TripPlanner(this);
			} else {
				provider = new CandidateSearch(this, locomotiveInfo);
			}
			// A provider that is not ready is dropped, and the route map is left untouched.
			if (provider.isReady()) {
				routeMap.setRouteProvider(provider);
				VehicleUtils.applyAutomaticMode(routeMap);
				// The state is checked again after automatic mode is applied, and the control type
				// must be automatic. Otherwise the provider stays installed, but the route is
				// neither marked active nor lit.
				if (!routeMap.getRouteState().isActive() && routeMap.getControlType().isAutomatic()) {
					setLightsFor(routeMap, true);
					routeMap.setRouteState(RouteState.ACTIVE);
				}
			}
		}
	}

	public void stop() {
		final TrackPiece2 routeMap = getRouteMap();
		if (routeMap.getRouteState().isActive()) {
			VehicleUtils.stopVehicle(routeMap);
			routeMap.setRouteState(RouteState.NONE);
			setLightsFor(routeMap, false);
			routeMap.setRouteProvider(null);
		}
	}
}
