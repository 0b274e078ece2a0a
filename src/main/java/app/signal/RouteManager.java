/*
 * Runs train routes through a cache holding one RouteController3 per rolling stock, each created
 * on demand by createState with the inherited executor and listener. createRoute builds a
 * two-block route from a start to an end connection and registers it in the timetable under a free
 * name. In two-stage mode it sets the route up for shunting. It then passes the route to
 * startRoute, which does nothing beyond setting the train automatic unless isRunning holds.
 * activate, cancelRoute, deactivate and stopAll finish or end cached controllers. activate and
 * cancelRoute halt the train directly when it has no controller.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.layout.model2.Creator;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionState;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive;
import app.layout.model2.Platform2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteLockType;
import app.layout.model2.RouteType;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackStep;
import app.layout.model2.TrainFunction;
import app.layout.model2.TrainRoute2;
import app.layout.model2.TrainTimes;
import app.layout.model2.TrainType;
import app.layout.model2.VehicleControl;
import app.layout.model2.WaitingChance;
import app.pathing.RouteController3;

import java.util.logging.Logger;

/**
 * Runs routes for trains, keeping one route controller per train.
 */
public final class RouteManager extends RouteExecutor<RollingStock> {

	private static final Logger LOG = Logger.getLogger(RouteManager.class.getName());
	
	/**
	 * Creation goes through createState. activate and cancelRoute look up with getItem and treat
	 * null as "no controller", while startRoute uses getOrCreate.
	 */
	private final ItemCache<RollingStock, RouteController3> routeCache = new ItemCache<RollingStock, RouteController3>() {
		@Override
		protected RouteController3 createItem(RollingStock key) {
			return createState(key);
		}
	};
	
	private final LayoutEditor context;

	public RouteManager(LayoutEditor context) {
		this.context = context;
	}
	
	/**
	 * Wraps one function switch as a TrainFunction so it can be attached to a block as a departure
	 * or waiting action.
	 */
	private static TrainFunction createSignalState(Platform2 fn, FunctionState state) {
		TrackStep s = TrackStep.of(fn, state);
		return new TrainFunction(null, s, 0);
	}
	
	public void stopAll() {
		// drainAll empties the cache as it yields controllers, so every controller is ended and a
		// later route starts with a fresh one.
		for (RouteController3 item : routeCache.drainAll()) {
			item.endRoute();
		}
	}

	final RouteController3 createState(RollingStock e) {
		return new RouteController3(executor, context, e, listener);
	}
	
	/**
	 * A running controller is finished rather than ended; without one the train is just halted.
	 */
	public void activate(RollingStock e) {
		RouteController3 pair = routeCache.getItem(e);
		if (pair != null) {
			pair.finishRoute();
		} else {
			LocoUtils.haltLoc(e);
		}
	}
	
	public void deactivate(RollingStock e) {
		// The controller leaves the cache before it is ended, so a later call creates a new one.
		RouteController3 pair = routeCache.removeItem(e);
		if (pair != null) {
			pair.endRoute();
		}
	}
	
	public Locomotive createRoute(RollingStock e, TrackConnection start, TrackConnection end, VehicleControl orientation, boolean twoStage) {
		// Missing endpoints return null before the train is halted or anything is created.
		if (start == null || end == null) {
			return null;
		}
		LocoUtils.haltLoc(e);
		Creator creator = e.getLayoutEditor().getTimetable();
		String startName = start.getSensorState().getName();
		String endName = end.getSensorState().getName();
		String name;
		String template = name = "\u2192  " + endName;
		// numbers the name until it is free
		int count = 2;
		// Appends a counter until the timetable has no route of that name. For an end block "B"
		// this tries "→  B", then "→  B{2}", then "→  B{3}".
		while (creator.findByName(name) != null) {
			name = template + "{" + count++ + "}";
		}
		Locomotive route = creator.create(name, startName + "\u2192 " + endName, false);
		// The fixed waiting chance at the end block is 2.0 when the end connection is blocked and
		// 1.0 otherwise.
		WaitingChance conditions = WaitingChance.ofFixed(end.isBlocked() ? 2.0F : 1.0F);
		RouteItem startBlock = RouteItem.of(start);
		RouteItem endBlock = RouteItem.ofWithOptions(end, conditions);
		// Shunting: the light.shunt function goes on at departure from the start and off while
		// waiting at the end; the end block may be entered while occupied.
		if (twoStage) {
			Platform2 lightFn = FunctionCatalog.getLocomotiveCatalog().find("light.shunt");
			startBlock = startBlock.withFlags(TrainTimes.ofDeparture(createSignalState(lightFn, FunctionState.ON)));
			endBlock = endBlock.withFlags(TrainTimes.ofWaiting(createSignalState(lightFn, FunctionState.OFF)));
			endBlock = endBlock.withItemFilter(BitEnumSet.of(RouteLockType.ENTER_OCCUPIED));
			route.setStatus(RouteType.SHUNT);
			route.setRoute(RouteDirectionChange.ALLOWED);
		}
		TrainType driver = e.getDriver();
		route.setTiming(TrainRoute2.of(ImmutableList.of2(startBlock, endBlock)));
		route.setMaxSpeed(1);
		// The speed comes from the driver's reservation count, with 3 when the train has no
		// driver; the max speed is fixed at 1.
		route.setSpeed(driver != null ? driver.getReservationCount() : 3);
		startRoute(e, route, orientation);
		return route;
	}

	public void startRoute(RollingStock rollingStock, Locomotive route, VehicleControl orientation) {
		// When not running, the train is set to automatic and no controller is created or cached.
		if (!isRunning()) {
			LOG.config("Route cannot be started, because not allowed by license");
			LocoUtils.setAutomatic(rollingStock);
			return;
		}
		RouteController3 pair = routeCache.getOrCreate(rollingStock);
		if (pair != null) {
			pair.startRoute(route, orientation);
		}
	}
	
	public void cancelRoute(RollingStock e) {
		RouteController3 pair = routeCache.getItem(e);
		if (pair != null) {
			pair.endRoute();
		} else {
			LocoUtils.haltLoc(e);
		}
	}
}
