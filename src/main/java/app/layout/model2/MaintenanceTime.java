/*
 * Wraps a whole number of seconds as an immutable value, with a shared NONE instance for zero.
 */
package app.layout.model2;

/**
 * A maintenance time, specified in seconds.
 */
public final class MaintenanceTime {

	public static final MaintenanceTime NONE = new MaintenanceTime(0);

	public static MaintenanceTime of(int seconds) {
		// Zero maps to NONE; other values, negative ones included, get a new instance.
		return seconds == 0 ? NONE : new MaintenanceTime(seconds);
	}

	private final int seconds;

	private MaintenanceTime(int seconds) {
		this.seconds = seconds;
	}

	public int getSeconds() {
		return seconds;
	}

	public boolean isNone() {
		// Checks the value rather than identity with NONE.
		return seconds == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (MaintenanceTime.class != obj.getClass()) {
			return false;
		}
		MaintenanceTime other = (MaintenanceTime) obj;
		if (seconds != other.seconds) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Equal seconds give equal hashes, matching equals.
		return 31 + seconds;
	}

	@Override
	public String toString() {
		return "Maintenance=" + seconds + " s";
	}

}
