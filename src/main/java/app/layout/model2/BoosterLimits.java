/*
 * Wraps an immutable list of limit sets as an iterable value, with shared EMPTY and DEFAULT
 * instances, the latter holding voltage, current and temperature limits in that order. Indexed
 * access, size, iteration and forEach all delegate to the list, and equality and hashing depend
 * only on its contents.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

import java.util.Iterator;
import java.util.function.Consumer;

public final class BoosterLimits implements Iterable<LimitSet> {

	public static final BoosterLimits EMPTY = new BoosterLimits(ImmutableList.empty());
	public static final BoosterLimits DEFAULT = new BoosterLimits(ImmutableList.of3(LimitSet.voltageLimits, LimitSet.currentLimits, LimitSet.temperatureLimits));
	
	private final ImmutableList<LimitSet> limits;
	private final KeyIndex<MeasurementType2, LimitSet> limitsByKey;
	
	private BoosterLimits (ImmutableList<LimitSet> limits) {
		this.limits = limits;
		// Indexes the same sets by their measurement type, built once from the list at
		// construction.
		this.limitsByKey = KeyIndex.of(limits, LimitSet::getType);
	}

	
	public static final BoosterLimits of (ImmutableList<LimitSet> limits) {
		// An empty list yields the shared EMPTY instance rather than a new wrapper.
		return limits.isEmpty() ? EMPTY : new BoosterLimits(limits);
	}
	
	
	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (BoosterLimits.class != other.getClass()))
			return false;
		else {
			BoosterLimits e = (BoosterLimits) other;
			return limits.contentEquals(e.limits);
		}
	}
	
	public ImmutableList<LimitSet> getLimits() {
		return limits;
	}
	
	@Override
	public void forEach (Consumer<? super LimitSet> c) {
		limits.forEach(c);
	}
	
	@Override
	public int hashCode () {
		return limits.hashCode();
	}
	
	public LimitSet get (int index) {
		return limits.get(index);
	}
	
	public boolean isEmpty () {
		return limits.isEmpty();
	}
	
	@Override
	public Iterator<LimitSet> iterator () {
		return limits.iterator();
	}
	
	public int size () {
		return limits.size();
	}
	
	@Override
	public String toString () {
		return "Booster limits: " + limits;
	}
	
}
