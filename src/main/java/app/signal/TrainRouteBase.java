/*
 * Train route whose every setting is a property stored under a PropertyKey2 key, with defaults
 * written by the constructor. Getter and setter names do not match the keys. REPEAT_COUNT is read
 * by getSpeed and written by setMinSpeed. RESERVATION_COUNT is read by getMinSpeed and written by
 * setSpeed. RESERVED_START_COUNT is read by getMaxSpeed and written by setMaxSpeed. ACTIVE is read
 * by isLocked and written by setLocked. DIRECTION_CHANGE is read by getRoute, ITEMS by getTiming,
 * TYPE by getStatus, and OPTIONS by getItems (written by setOptions).
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.LocomotiveListener;
import app.layout.model2.Locomotive;
import app.layout.model2.OptionType;
import app.layout.model2.PropertyKey2;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteType;
import app.layout.model2.TrainRoute2;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;

public abstract class TrainRouteBase extends AbstractTrackItem<Locomotive, PropertyKey2, LocomotiveListener, ItemContract> implements Locomotive {

	/**
	 * Defaults: one repeat, two reservations, two reserved starts, DEPENDENT direction change, no
	 * items. The constructor uses the store* methods, while the setters below use the put*
	 * methods.
	 */
	public TrainRouteBase(String id, String name, boolean active) {
		super(id, name, PropertyKey2.DEFINITION);
		this.storeValue(PropertyKey2.OPTIONS, Locomotive.stateType);
		this.storeBoolean(PropertyKey2.ACTIVE, active);
		this.storeValue(PropertyKey2.TYPE, RouteType.DEFAULT);
		this.storeValue(PropertyKey2.ITEMS, TrainRoute2.EMPTY);
		this.storeInt(PropertyKey2.REPEAT_COUNT, 1);
		this.storeInt(PropertyKey2.RESERVATION_COUNT, 2);
		this.storeInt(PropertyKey2.RESERVED_START_COUNT, 2);
		this.storeValue(PropertyKey2.DIRECTION_CHANGE, RouteDirectionChange.DEPENDENT);
	}

	@Override
	public final void setRoute(RouteDirectionChange directionChange) {
		this.putValue(PropertyKey2.DIRECTION_CHANGE, directionChange);
	}

	@Override
	public final void setTiming(TrainRoute2 items) {
		this.putValue(PropertyKey2.ITEMS, items);
	}

	@Override
	public final int getMinSpeed() {
		return this.getInt(PropertyKey2.RESERVATION_COUNT);
	}

	@Override
	public final int getMaxSpeed() {
		return this.getInt(PropertyKey2.RESERVED_START_COUNT);
	}

	@Override
	public boolean hasFlag(ValueEnum flag) {
		return TrainChecks.canAccess(this, flag);
	}

	@Override
	public final RouteDirectionChange getRoute() {
		return this.getValue2(PropertyKey2.DIRECTION_CHANGE, RouteDirectionChange.class);
	}

	@Override
	public final RouteType getStatus() {
		return this.getValue2(PropertyKey2.TYPE, RouteType.class);
	}

	@Override
	public void addHandler(ItemContract handler) {
		// The handler becomes the item's controller in the base class.
		super.setController(handler);
	}

	@Override
	public final void setMinSpeed(int count) {
		this.putInt(PropertyKey2.REPEAT_COUNT, count);
	}

	@Override
	public final void setMaxSpeed(int count) {
		this.putInt(PropertyKey2.RESERVED_START_COUNT, count);
	}

	@Override
	public final TrainRoute2 getTiming() {
		return this.getValue2(PropertyKey2.ITEMS, TrainRoute2.class);
	}

	@Override
	public final BitEnumSet<OptionType> getItems() {
		return this.getValue2(PropertyKey2.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final int getSpeed() {
		return this.getInt(PropertyKey2.REPEAT_COUNT);
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.TRAIN_ROUTE;
	}

	@Override
	public final boolean isLocked() {
		return this.getBoolean(PropertyKey2.ACTIVE);
	}

	@Override
	public final void setLocked(boolean active) {
		this.putBoolean(PropertyKey2.ACTIVE, active);
	}

	@Override
	public final void setSpeed(int count) {
		this.putInt(PropertyKey2.RESERVATION_COUNT, count);
	}

	@Override
	public final void setStatus(RouteType type) {
		this.putValue(PropertyKey2.TYPE, type);
	}

	@Override
	public final void setOptions(BitEnumSet<OptionType> options) {
		this.putValue(PropertyKey2.OPTIONS, options);
	}
}
