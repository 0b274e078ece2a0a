/*
 * Pairs an object state with a speed restriction as an immutable value. Equality compares both
 * parts by reference; the hash combines their hashes by exclusive or.
 */
package app.layout.model2;

public final class StateSpeed {

	private final ObjectType state;
	private final SpeedRestriction speed;
	
	public StateSpeed (ObjectType state, SpeedRestriction speed) {
		this.state = state;
		this.speed = speed;
	}
	
	
	public SpeedRestriction getSpeed() {
		return speed;
	}
	
	public ObjectType getState() {
		return state;
	}
	
	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (StateSpeed.class != other.getClass()))
			return false;
		else {
			StateSpeed e = (StateSpeed) other;
			// Uses identity rather than equals, so two equal but distinct restrictions make the
			// pairs unequal.
			return (state == e.state) && (speed == e.speed);
		}
	}
	
	@Override
	public int hashCode () {
		return state.hashCode() ^ speed.hashCode();
	}
	
	@Override
	public String toString () {
		return "State " + state + ", speed=" + speed;
	}
	
}
