/*
 * Controls one numbered output of a RouteView. Reads go through the owner's pin table and writes
 * through setFunction2, while apply dispatches ON, OFF or TOGGLE. Two toggles are equal when they
 * share the same owner instance and index.
 */
package app.layout.model2;

public final class OutputToggle {
	private final RouteView owner;
	private final int index;

    public OutputToggle(RouteView owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	public int getValue() {
        // An empty pin slot reads as 0.
        Platform2 output = owner.getPinTable().getPin(index);
        return (output != null) ? output.getNumber() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (OutputToggle.class != obj.getClass())
			return false;
        OutputToggle other = (OutputToggle) obj;
		if (owner != other.owner)
			return false;
		if (index != other.index)
			return false;
		return true;
	}

	public boolean isOn() {
        Platform2 output = owner.getPinTable().getPin(index);
        return (output != null) && output.isSecondary();
	}

	public void turnOff() {
		owner.setFunction2(index, false);
	}

	public void turnOn() {
		owner.setFunction2(index, true);
	}

	/**
	 * Reads the owner's output states; turnOn and turnOff set the output without reading it.
	 */
	public void toggle() {
		boolean on = owner.getFunctions().get(index);
		owner.setFunction2(index, !on);
	}

	public void apply(FunctionState fs) {
		// A null state throws NullPointerException from the switch; any constant not listed does
		// nothing.
		switch (fs) {
			case ON:
				turnOn();
				break;
			case OFF:
				turnOff();
				break;
			case TOGGLE:
				toggle();
				break;
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + owner.hashCode();
		result = prime * result + index;
		return result;
	}

	@Override
	public String toString() {
		return owner.getName() + " index=" + index;
	}
}
