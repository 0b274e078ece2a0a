/*
 * Plan entry that also holds a VehicleControl. Equality needs the same runtime class, the same
 * base entry per isSameEntry, and the identical placement object, compared by reference.
 */
package app.layout.model2;

public abstract class Placed extends PlanEntry<RollingStock, Locomotive4> {
	private final VehicleControl placement;

	protected Placed(RollingStock rollingStock, Locomotive4 locomotive, TrackSide side, VehicleControl control, int index) {
		super(rollingStock, locomotive, side, index);
		placement = control;
	}
	
	@Override
	public final boolean equals(Object o) {
		// Uses getClass() rather than instanceof, so two different subclasses with equal fields
		// never compare equal.
		return this == o ? true : o == null || getClass() != o.getClass() ? false : sameAs((Placed) o);
	}

	protected final boolean sameAs(Placed other) {
		return isSameEntry(other) && placement == other.placement;
	}

	public final VehicleControl getPlacement() {
		return placement;
	}

	/**
	 * The target is a train.
	 */
	@Override
	public VehicleKind getPath() {
		return VehicleKind.TRAIN;
	}
}
