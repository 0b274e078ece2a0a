/*
 * Route resource pairing rolling stock with a locomotive at a route phase, plus optional train
 * details kept in a ClearableHolder. It reports the TRAIN_ROUTE action, and equality needs the
 * exact class, equal pairs and equal detail holders.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

public final class TrainRoute extends ResourcePair<RollingStock, Locomotive> {

	private final ClearableHolder<TrainType> details;

	public TrainRoute(RollingStock rollingStock, TrainType details, Locomotive locomotive, RoutePhase phase,
					  int phaseIndex) {
		super(rollingStock, locomotive, phase, phaseIndex);
		// Null details are stored as an empty holder rather than as null.
		this.details = details != null ? details.getElements() : ClearableHolder.empty();
	}

	@Override
	public ActionType createState() {
		return ActionType.TRAIN_ROUTE;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (TrainRoute.class != other.getClass()) {
			return false;
		}
		TrainRoute that = (TrainRoute) other;
		return isPairEqual(that) && Comparisons.equalObjects(details, that.details);
	}

	public TrainType getDetails() {
		return details != null ? details.get() : null;
	}

	/**
	 * The target is a train.
	 */
	@Override
	public VehicleKind getPath() {
		return VehicleKind.TRAIN;
	}
}
