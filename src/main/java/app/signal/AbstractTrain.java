package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.ItemEvent;
import app.layout.model2.ActionSet;
import app.layout.model2.Priority;
import app.layout.model2.SpeedLimit;
import app.layout.model2.TrainOption;
import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;
import app.layout.model2.VehicleKind;

/**
 * Base implementation of a train that is assigned to a control device.
 */
public abstract class AbstractTrain
	extends AbstractTrackItem<TrainType, TrainProperty, ItemEvent, LayoutListener>
	implements TrainType {	

	/**
	 * Defaults for a new train: two reservations, one reserved before starting, no speed limit,
	 * default priority and empty inclusive permissions.
	 */
	public AbstractTrain(String name, String vehicleId, boolean active) {
		super(name, vehicleId, TrainProperty.SUMMARY_PROPERTIES);
		storeValue(TrainProperty.OPTIONS, PLATFORM_ALIGN_SET);
		storeBoolean(TrainProperty.ACTIVE, active);
		
		storeValue(TrainProperty.SPEED_LIMIT, SpeedLimit.UNLIMITED);
		
		storeInt(TrainProperty.RESERVATION_COUNT, 2);
		storeInt(TrainProperty.RESERVED_START_COUNT, 1);
		storeValue(TrainProperty.PRIORITY, Priority.DEFAULT);
		storeValue(TrainProperty.PERMISSIONS, ActionSet.EMPTY_INCLUSIVE);
	}

	/**
	 * @return the priority
	 */
	@Override
	public final Priority getStyle() {
		return getValue2(TrainProperty.PRIORITY, Priority.class);
	}

	/**
	 * Sets the speed limit for this train.
	 * 
	 * @param speedLimit
	 */
	@Override
	public void setSpeedLimit(SpeedLimit speedLimit) {
		putValue(TrainProperty.SPEED_LIMIT, speedLimit);
	}

	/**
	 * The amount of track reservations.
	 * 
	 * @return reservations
	 */
	@Override
	public final int getReservationCount() {
		return getInt(TrainProperty.RESERVATION_COUNT);
	}

	/**
	 * The amount of track reservations that must be ahead of the
	 * train before it begins to move.
	 * 
	 * @return reservationsAhead
	 */
	@Override
	public final int getReservedStartCount() {
		return getInt(TrainProperty.RESERVED_START_COUNT);
	}
	
	@Override
	public void setOptions(LayoutListener ctrl) {
		super.setController(ctrl);
	}

	/**
	 * Returns true, if the specified item is compatible 
	 * with this train.
	 * 
	 * @param item the item to check
	 * @return true, if compatible
	 */
	@Override
	public boolean hasFlag(app.layout.model2.ValueEnum item) {
		// Access rules live in TrainChecks; this only passes the train itself.
		return TrainChecks.canAccess(this, item);
	}
	
	/**
	 * Returns what trains are allowed or denied.
	 */
	@Override
	public final ActionSet getPermissions() {
		return getValue2(TrainProperty.PERMISSIONS, ActionSet.class);
	}

	@Override
	public final SpeedLimit getSpeedLimit() {
		return getValue2(TrainProperty.SPEED_LIMIT, SpeedLimit.class);
	}

	/**
	 * @param count the reservation count to set
	 */
	@Override
	public final void setReservationCount(int count) {
		putInt(TrainProperty.RESERVATION_COUNT, count);
	}

	@Override
	public String toString() {
		String name = getName();
		String vehicleId = getDescription();
		// Capacity covers the name, the vehicle id and the separators. Both strings must be
		// non-null.
		StringBuilder sb = new StringBuilder(name.length() + vehicleId.length() + 10);
		sb.append(name);
		// The separator and vehicle id are added only when the id is not empty.
		if (vehicleId.length() > 0) {
			sb.append(" / ").append(vehicleId);
		}
		sb.append(", speedLimit=");
		sb.append(getSpeedLimit());
		return sb.toString();
	}
	
	/**
	 * @return the options
	 */
	@Override
	public final BitEnumSet<TrainOption> getItems() {
		// Unchecked read: whatever was stored under OPTIONS is returned as a set of TrainOption.
		return getValue2(TrainProperty.OPTIONS, BitEnumSet.class);
	}

	/**
	 * @return the train type kind
	 */
	@Override
	public final VehicleKind getKind() {
		// Always the same kind, whatever the train.
		return VehicleKind.TRAIN_TYPE;
	}

	@Override
	public final void setPermissions(ActionSet permissions) {
		putValue(TrainProperty.PERMISSIONS, permissions);		
	}

	@Override
	public final void setPriority(Priority priority) {
		putValue(TrainProperty.PRIORITY, priority);		
	}

	/**
	 * @return the active
	 */
	@Override
	public final boolean isLocked() {
		return getBoolean(TrainProperty.ACTIVE);
	}

	@Override
	public final void setLocked(boolean active) {
		putBoolean(TrainProperty.ACTIVE, active);
	}

	/**
	 * @param reservedStartCount the reserved start count to set
	 */
	@Override
	public final void setReservedStartCount(int reservedStartCount) {
		putInt(TrainProperty.RESERVED_START_COUNT, reservedStartCount);
	}

	/**
	 * @param options the options to set
	 */
	@Override
	public final void setOptions(BitEnumSet<TrainOption> options) {
		putValue(TrainProperty.OPTIONS, options);
	}

}
