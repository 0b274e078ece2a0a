/*
 * Placed entry whose createState always yields BLOCK_ROUTE_TRAIN; equality comes from Placed and
 * needs this exact class.
 */
package app.layout.model2;

public final class TrainBlockRoute extends Placed {

	public TrainBlockRoute(RollingStock rollingStock, Locomotive4 locomotive, TrackSide side, VehicleControl control, int index) {
		super(rollingStock, locomotive, side, control, index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionType createState() {
		return ActionType.BLOCK_ROUTE_TRAIN;
	}
}
