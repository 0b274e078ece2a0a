package app.layout.model2;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Immutable chance, 0 to 100, of a direction change, with a forced flag.
 */
public final class ChangeDirection {

	/** Constant for {@code false} */
	public static final ChangeDirection ZERO = new ChangeDirection(0, false);

	/** Constant for {@code true} */
	public static final ChangeDirection FULL = new ChangeDirection(100, false);

	/** Chance of {@code true}: 0-100 */
	private final int change;

	/** Whether the change was forced */
	private final boolean forced;

	/** Creates a new instance.
	 *  @param change  chance of {@code true}: 0-100
	 *  @param forced  forced flag
	 */
	private ChangeDirection(int change, boolean forced) {
		this.change = change;
		this.forced = forced;
	}

	/** Creates a new instance.
	 *  @param change        chance of {@code true}
	 *  @param forced forced flag
	 *  @return new instance
	 */
	public static final ChangeDirection of(int change, boolean forced) {
		// Zero always maps to ZERO, even when the forced flag is set.
		if (change == 0)
			return ZERO;
		// A forced 100 gets its own instance so the flag is kept.
		if (change == 100 && !forced)
			return FULL;
		return new ChangeDirection(change, forced);
	}

	/** Determines whether a change set is defined.
	 *  @return true if change is set
	 */
	public boolean hasChange() {
		return change > 0;
	}

	/** Retrieves change.
	 *  @return change
	 */
	public int getChange() {
		return change;
	}

	/** Rolls a chance.
	 *  @return outcome
	 */
	public boolean rollChance() {
		 // nextInt(100) gives 0 to 99, so a change of 30 is true in 30 out of 100 rolls.
		 return change == 0 ? false : (change >= 100 || ThreadLocalRandom.current().nextInt(100) < change);
	}

	/** Determines whether the path change was forced.
	 *  @return true if it was forced
	 */
	public boolean isForced() {
		return forced;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ChangeDirection other = (ChangeDirection) obj;
		return change == other.change && forced == other.forced;

	}

	@Override
	public int hashCode() {
		// The forced flag is left out of the hash. Instances differing only by that flag share a
		// hash code.
		return 31 + change;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ChangeDir ");
		// The forced flag is not shown.
		if (change == 0)
			sb.append("No");
		else
			sb.append("Change=").append(change).append(" %");
		return sb.toString();
	}
}
