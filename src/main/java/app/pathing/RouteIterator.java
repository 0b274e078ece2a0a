/*
 * Steps a locomotive through the legs of its timing route, choosing one path at a time with
 * PathSelector. findStart selects from all legs. Each findNode call slices the leg list around the
 * last selected leg and selects again. remainingSteps counts how many more passes a finish marker
 * allows before the train moves on. A listener on the locomotive finishes the route when its items
 * change or it is released, and cancel removes that listener.
 */
package app.pathing;

import app.event.listener.LocomotiveListener;
import app.event.listener.LocomotiveListenerAdapter;
import app.layout.model2.Locomotive;
import app.layout.model2.OptionType;
import app.layout.model2.PropertyKey2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteType;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrainRoute2;
import app.collect.immutable.ImmutableList;

/**
 * Iterates the legs of a train's route for an active train.
 */
public final class RouteIterator extends PathRequest {
	private final LocomotiveListener listener;
	private final Locomotive source;
	private final TrainRoute2 trackInfo;
	private final RouteType mode;
	private final RouteDirectionChange direction;
	private final boolean useTypePermissions;
	/**
	 * Loaded from the locomotive's getSpeed value and used as a pass count, not a speed.
	 */
	private int remainingSteps;
	private ImmutableList<Leg> routes;

	protected RouteIterator(RouteController3 controller, Locomotive source) {
		super(controller);
		this.source = source;
		this.trackInfo = source.getTiming();
		this.mode = source.getStatus();
		this.direction = source.getRoute();
		this.useTypePermissions = source.hasFlag(OptionType.USE_TYPE_PERMISSIONS);
		this.remainingSteps = source.getSpeed();
		this.listener = new LocomotiveListenerAdapter() {
			@Override
			public void propertyChanged(Locomotive record, PropertyKey2 property, Object eventObject) {
				if (property == PropertyKey2.ITEMS) {
					controller.finishRoute();
				}
			}
			
			@Override
			public void released(Locomotive r) {
				controller.finishRoute();
			}
		};
		
		source.addListener(listener);
	}
	
	/**
	 * Returns false only when exactly one step remains, and reports FINISHING if the train is then
	 * stopped. Counts above one are decremented. Zero or negative counts return true unchanged, so
	 * they never run out.
	 */
	private synchronized boolean consumeStep(RollingStock train) {
		int n = remainingSteps;
		if (n == 1) {
			if (train.getSpeed() == 0.0F) {
				context.reportState(RouteState.FINISHING);
			}
			return false;
		} else {
			if (n > 1) {
				remainingSteps = n - 1;
			}
			return true;
		}
	}
	
	private synchronized RouteBlock nextRoute(RollingStock train) {
		if (routes.isEmpty()) {
			return null;
		}
		
		Leg current = routes.getLast();
		RouteMarker block = current.getSegment();
		ImmutableList<Leg> trackLocations = trackInfo.getLegs();

		// At a finish marker, while steps remain the preceding legs are used, so the train runs
		// the section again. When the steps run out, the following legs are used and the count is
		// reloaded from the locomotive.
		if (block.isFinish()) {
			if (consumeStep(train)) {
				trackLocations = RouteSlicer.precedingSlice(trackLocations, current);
			} else {
				trackLocations = RouteSlicer.followingSlice(trackLocations, current);
				this.remainingSteps = source.getSpeed();
			}
			
		} else {
			ImmutableList<Leg> follow = RouteSlicer.followingSlice(trackLocations, current);
			// consumeStep only runs when follow is empty, because the && stops early. At the end
			// of a non-circular route with steps left, the full leg list is kept so the route
			// starts over. In every other case follow is used, even if it is empty.
			if (follow.isEmpty() && consumeStep(train) && !trackInfo.isCircular()) {
				;
			} else {
				trackLocations = follow;
			}
		}

		if (trackLocations.isEmpty()) {
			return null;
		}

		PathSelector.PathOption path = new PathSelector(trackLocations, train, mode, direction, useTypePermissions).select(RouteUtils2.getPathEnd(train, direction, false));
		// The legs are replaced even when the path is unusable; in that case the train only gets a
		// warning.
		this.routes = path.getLegs();
		if (path.isUnusable()) {
			train.setRouteInfo(RouteInfo.ofLevel(RouteInfo.Level.WARNING, "route.stop.train.other"));
		}
		
		return path.getConnection();
	}
	
	@Override
	public void cancel() {
		source.removeListener(listener);
		super.cancel();
	}
	
	@Override
	public synchronized void execute() {
		// Forcing the count to 1 makes the next finish marker end the repetition.
		this.remainingSteps = 1;
	}

	@Override
	public RouteDirectionChange getMode() {
		return direction;
	}
	
	@Override
	public RouteBlock findNode(RollingStock train, boolean allowMoved) {
		return nextRoute(train);
	}

	@Override
	public int getPriority() {
		return source.getMinSpeed();
	}
	
	@Override
	public int getLimit() {
		return source.getMaxSpeed();
	}

	@Override
	public RouteType getKind() {
		return source.getStatus();
	}

	@Override
	public RouteBlock findStart(RollingStock train) {
		ImmutableList<Leg> trackLocations = trackInfo.getLegs();
		PathSelector.PathOption path = new PathSelector(trackLocations, train, mode, direction, useTypePermissions).select(RouteUtils2.getPathEnd(train, direction, true));

		// Only the assignment holds the lock; path selection runs outside it.
		synchronized(this) {
			routes = path.getLegs();
		}
		
		return path.getConnection();
	}

	@Override
	public boolean isAccessoryAlways() {
		// The locomotive's SET_ALWAYS flag also forces accessories to be set.
		return super.isAccessoryAlways() || source.hasFlag(OptionType.SET_ALWAYS);
	}
	
}
