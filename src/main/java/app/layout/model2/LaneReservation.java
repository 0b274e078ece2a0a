/*
 * Immutable pair of a controlling device and an optional reserved device. A reserved device only
 * sits next to a non-null control: the factories give EMPTY when control is null, and withReserved
 * leaves a control-less value as it is.
 */
package app.layout.model2;

public final class LaneReservation {

	public static final LaneReservation EMPTY = new LaneReservation(null, null);

	private final RailDevice control;

	private final RailDevice reserved;

	private LaneReservation(RailDevice control, RailDevice reserved) {
		this.control = control;
		this.reserved = reserved;
	}

	public static LaneReservation ofSingle(RailDevice control) {
		if (control == null) {
			return EMPTY;
		}
		return new LaneReservation(control, null);
	}

	public static LaneReservation ofPair(RailDevice control, RailDevice reserved) {
		if (control == null) {
			return EMPTY;
		}
		return new LaneReservation(control, reserved);
	}

	public boolean sameAs(LaneReservation that) {
		return this.control == that.control && this.reserved == that.reserved;
	}

	public RailDevice getControl() {
		return control;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || LaneReservation.class != o.getClass())
			return false;
		LaneReservation that = (LaneReservation) o;
		return sameAs(that);
	}

	/**
	 * Tests control rather than identity with EMPTY, since withControl(null) can build a separate
	 * instance that is also empty.
	 */
	public boolean isEmpty() {
		return control == null;
	}

	/**
	 * A different control builds a new value without the reserved device; the same control returns
	 * this unchanged, reserved device included.
	 */
	public LaneReservation withControl(RailDevice control) {
		return this.control == control ? this : new LaneReservation(control, null);
	}

	public LaneReservation withReserved(RailDevice newReserved) {
		return this.reserved == newReserved || this.control == null ? this :
				new LaneReservation(control, newReserved);
	}

	public RailDevice getReserved() {
		return reserved;
	}

	public int hashCode() {
		return control != null ? control.hashCode() : 31;
	}

	/**
	 * Removing the control clears everything, removing the reserved device keeps the control, and
	 * any other device leaves this unchanged.
	 */
	public LaneReservation without(RailDevice item) {
		if (this.control == item) {
			return EMPTY;
		}
		return this.reserved == item ? new LaneReservation(this.control, null) : this;
	}

	public LaneReservation withoutReserved(RailDevice item) {
		return this.reserved == item ? LaneReservation.ofSingle(this.control) : this;
	}

	@Override
	public String toString() {
		return "Lanes control=" + (control != null ? control.getName() : "-") + ", reserved=" +
				(reserved != null ? reserved.getName() : "-");
	}
}
