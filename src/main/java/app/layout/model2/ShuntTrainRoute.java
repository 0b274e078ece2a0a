/*
 * A Placed variant whose createState always reports BLOCK_SHUNT_TRAIN; the constructor passes all
 * five arguments to Placed unchanged.
 */
package app.layout.model2;

public final class ShuntTrainRoute extends Placed {

	public ShuntTrainRoute(RollingStock item, Locomotive4 train, TrackSide side, VehicleControl auto, int driveChange) {
		super(item,train,side,auto,driveChange);
	}

	@Override
	public ActionType createState() {
		return ActionType.BLOCK_SHUNT_TRAIN;
	}

}
