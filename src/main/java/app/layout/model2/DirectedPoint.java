/*
 * Pairs a point element with a side and combines such pairs as small side sets, where BOTH covers
 * either side.
 */
package app.layout.model2;

/**
 * Identifies a point on the track together with a side.
 *
 */
public final class DirectedPoint extends PermissionGroup<Locomotive4, DirectedPoint> {

	public static DirectedPoint create(Locomotive4 element, TrackSide direction) {
		return element != null ? new DirectedPoint(element, direction) : null;
	}

	public static DirectedPoint of(Locomotive4 element) {
		return create(element, TrackSide.BOTH);
	}

	private DirectedPoint(Locomotive4 element, TrackSide direction) {
		super(element, direction);
	}

	public Locomotive4 getPoint() {
		return group;
	}

	/**
	 * Set union: when one pair covers the other, the covering one is kept; two different single
	 * sides give a new BOTH pair for this point.
	 */
	public DirectedPoint union(final DirectedPoint that) {
		DirectedPoint combined;
		if (this.side.isBoth() || this.side == that.side) {
			combined = this;
		} else if (that.side.isBoth()) {
			combined = that;
		} else {
			combined = new DirectedPoint(group, TrackSide.BOTH);
		}
		return combined;
	}

	/**
	 * Intersection: null when the sides are two different single sides.
	 */
	DirectedPoint restrictTo(DirectedPoint that) {
		DirectedPoint subset;
		if (that.side.isBoth() || this.side == that.side) {
			subset = this;
		} else if (this.side.isBoth()) {
			subset = that;
		} else {
			subset = null;
		}
		return subset;
	}

	DirectedPoint difference(DirectedPoint that) {
		DirectedPoint remaining;
		if (that.side.isBoth() || this.side == that.side) {
			remaining = null;
		} else if (this.side.isBoth()) {
			// Removing one side from BOTH leaves the opposite side, e.g. BOTH minus a side S gives
			// S.opposite().
			remaining = new DirectedPoint(group, that.side.opposite());
		} else {
			remaining = this;
		}
		return remaining;
	}

}
