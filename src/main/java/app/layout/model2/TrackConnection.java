/*
 * Pairs a track element with a side, forming an immutable value that compares elements by
 * identity. Factories return null for a null element; routing queries read the element's direction
 * and the side-specific block properties from RouteUtils2, and isEnabled combines the element's
 * capability with those properties.
 */
package app.layout.model2;

import c.a.n.e.table.NodeRef;
import c.a.n.e.table.TrackNode;
import app.collect.immutable.Counter;

public final class TrackConnection implements Sensing {

	private final Locomotive4 element;
	private final TrackSide side;
	
	public TrackConnection (Locomotive4 element, TrackSide side) {
		this.element = element;
		this.side = side;
	}
	
	
	public static TrackConnection of (Locomotive4 element, TrackSide side) {
		return (element == null) ? null : new TrackConnection(element, side);
	}
	
	public static TrackConnection ofRouting (Locomotive4 element, boolean forward) {
		if (element == null)
			return null;
		else {
			// Forward routing, or an element whose direction is not on, uses BOTH; backward
			// routing on an element that is on uses NEXT.
			TrackSide side = forward || !element.getDirection().isOn() ? TrackSide.BOTH : TrackSide.NEXT;
			return new TrackConnection(element, side);
		}
	}
	
	private boolean isBlockedByRoute() {
		NodeRef opposite = RouteUtils2.getPropertiesAt(element, side.opposite());
		if (opposite.isUndefined()) {
			TrackNode block = opposite.getNode();
			Counter n = new Counter();
			
			// counts valid nodes, stopping once a second one is found
			block.findFirst(node -> !node.isValid() || !n.increment().hasValue(2) ? null : node);
			// True only when exactly one valid node was counted before the search ended; a defined
			// opposite side returns false.
			return n.hasValue(1);
		}
		else return false;
	}
	
	@Override
	public TrackSide getSensor () {
		return side;
	}
	
	@Override
	public Locomotive4 getSensorState () {
		return element;
	}
	
	public boolean hasValidLength () {
		// True unless the element's power reading is NaN.
		return !Float.isNaN(element.getPower());
	}
	
	public boolean matches (Locomotive4 element, TrackSide side) {
		return (this.element == element) && (this.side == side);
	}
	
	public boolean sameAs (TrackConnection alt) {
		return (element == alt.element) && (side == alt.side);
	}
	

	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (TrackConnection.class != other.getClass()))
			return false;
		else {
			TrackConnection e = (TrackConnection) other;
			return (element == e.element) && (side == e.side);
		}
	}
	
	public int getRouteCount () {
		BlockDirection dir = element.getDirection();
		// SINGLE gives 2 routes from the next side and 0 otherwise; PREFERRED gives 2 and 1; BOTH
		// always 2; other directions 0.
		switch (dir) {
		case SINGLE:
			return side.isNext() ? 2 : 0;
		case BOTH:
			return 2;
		case PREFERRED:
			return side.isNext() ? 2 : 1;
		default:
			return 0;
		}
	}
	
	public BlockSideInfo getState () {
		return RouteUtils2.getPropertiesAt(element, side);
	}
	
	public Accessory getLocation () {
		return element.getAccessory();
	}
	
	@Override
	public int hashCode () {
		return element.hashCode() + 31 * side.hashCode();
	}
	
	public boolean isBlocked() {
		return !getState().isUndefined();
	}
	
	public boolean leadsTo (Locomotive4 element, TrackSide side) {
		// A BOTH side on either connection matches any side, so an element at BOTH leads to the
		// same element at NEXT.
		return (this.element == element) && (side.isBoth() || this.side.isBoth() || (this.side == side));
	}
	
	public boolean leadsTo (TrackConnection alt) {
		return leadsTo(alt.getSensorState(), alt.getSensor());
	}
	
	public boolean isEnabled () {
		Capability capability = element.getCapability();
		// An unrestricted or overridden capability enables the connection without checking block
		// properties.
		if (capability.isUnrestricted() || capability.isOverridden())
			return true;
		BlockSideInfo state = getState();
		// Otherwise enabled when the side lacks a third side or angle, allows CRITICAL, or is
		// defined while the opposite side's route check finds exactly one valid node.
		return !state.hasThirdSideOrAngle() || state.allowsValue(BlockState.CRITICAL) ||
				(!state.isUndefined() && isBlockedByRoute());
	}
	
	public TrackConnection reversed() {
		return new TrackConnection(element, side.opposite());
	}

	@Override
	public String toString () {
		return element.getName() + " at " + side.toString();
	}
	
}
