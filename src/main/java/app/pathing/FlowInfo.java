/*
 * Immutable bundle of route-search options: a waiting time, a wait position, a strict flag, a set
 * of route lock types used as filters, a selection mode and a train-times policy. The constructor
 * is private, so instances come only from the static factories and the copy methods. Factories
 * return the shared DEFAULT instance when every argument they look at matches the defaults. Copy
 * methods return this when nothing changes, so a no-op can be spotted by identity before equals is
 * needed.
 */
package app.pathing;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteLockType;
import app.layout.model2.TrainTimes;
import app.layout.model2.WaitPosition;

public final class FlowInfo {

	/**
	 * Left at the Java default of 0f, so DEFAULT waits for no time and isWaiting is false for it.
	 */
	private static float defaultWaiting;
	private static SelectionMode defaultOrder = SelectionMode.ORDER;
	private static TrainTimes defaultPolicy = TrainTimes.EMPTY;

	public static final BitEnumSet<RouteLockType> defaultFilters = RouteItem.ITEM_TYPE;
	/**
	 * DEFAULT and START read defaultWaiting, defaultOrder and defaultPolicy, so those fields must
	 * stay declared above them; static fields initialise in text order and would otherwise still
	 * be 0f and null here.
	 */
	public static final FlowInfo DEFAULT = new FlowInfo(defaultWaiting, WaitPosition.DEFAULT, false, //
			defaultFilters, defaultOrder, defaultPolicy);
	/**
	 * Differs from DEFAULT only by a 2.5f wait at the START position, so isWaiting is true for it.
	 */
	public static final FlowInfo START = new FlowInfo(2.5f, //
			WaitPosition.START, false, defaultFilters, defaultOrder, defaultPolicy);

	private final float waiting;
	private final WaitPosition mode;
	private final boolean strict;
	private final BitEnumSet<RouteLockType> filters;
	private final SelectionMode order;
	private final TrainTimes policy;

	private FlowInfo(float waiting, WaitPosition mode, boolean strict, //
			BitEnumSet<RouteLockType> filters, SelectionMode order, TrainTimes policy) {
		this.waiting = waiting;
		this.mode = mode;
		this.strict = strict;
		this.filters = filters;
		this.order = order;
		this.policy = policy;
	}

	/**
	 * Filters and policy are not parameters, so the result always holds defaultFilters and
	 * defaultPolicy; waiting 0f, a default mode, non-strict and ORDER give back the shared
	 * DEFAULT.
	 */
	public static final FlowInfo of(float waiting, WaitPosition mode, boolean strict, SelectionMode order) {
		return waiting == defaultWaiting && mode.isDefault() //
				&& !strict && order == defaultOrder//
						? DEFAULT
						: new FlowInfo(waiting, mode, strict, defaultFilters, order, defaultPolicy);
	}

	public static final FlowInfo ofAll(float waiting, WaitPosition mode, boolean strict, //
			BitEnumSet<RouteLockType> filters, SelectionMode order, TrainTimes policy) {
		// DEFAULT is chosen only if, on top of the other default checks, the given filter set and
		// the policy are both empty; any other mix gets a fresh instance holding exactly the given
		// filters.
		return waiting == defaultWaiting && mode.isDefault() //
				&& !strict && filters.isEmpty() && order == defaultOrder //
				&& policy.isEmpty()//
						? DEFAULT
						: new FlowInfo(waiting, mode, strict, filters, order, policy);
	}

	public static final FlowInfo ofOrder(SelectionMode order) {
		return order == defaultOrder//
				? DEFAULT
				: new FlowInfo(defaultWaiting, WaitPosition.DEFAULT, false, //
						defaultFilters, order, defaultPolicy);
	}

	/**
	 * Never returns DEFAULT: each call builds a new instance whose filters are defaultFilters plus
	 * the given type.
	 */
	public static final FlowInfo ofOrderAndFilter(SelectionMode order, RouteLockType filter) {
		return new FlowInfo(defaultWaiting, WaitPosition.DEFAULT, false, //
				defaultFilters.with(filter), order, defaultPolicy);
	}

	/**
	 * Only exactly 0f maps back to DEFAULT; ofWaiting(2.5f) gives a new instance with the DEFAULT
	 * position, not START.
	 */
	public static final FlowInfo ofWaiting(float seconds) {
		return seconds == defaultWaiting//
				? DEFAULT
				: new FlowInfo(seconds, WaitPosition.DEFAULT, false, //
						defaultFilters, defaultOrder, defaultPolicy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FlowInfo other = (FlowInfo) obj;
		return waiting == other.waiting //
				&& mode == other.mode//
				&& strict == other.strict //
				&& filters.equals(other.filters)//
				&& order == other.order//
				&& policy.equals(other.policy);
	}

	public TrainTimes getPolicy() {
		return policy;
	}

	public BitEnumSet<RouteLockType> getFilters() {
		return filters;
	}

	public SelectionMode getOrder() {
		return order;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same six fields that equals checks; 1231 and 1237 are the values
		// Boolean.hashCode uses for true and false.
		result = prime * result + Float.floatToIntBits(waiting);
		result = prime * result + (strict ? 1231 : 1237);
		result = prime * result + mode.hashCode();
		result = prime * result + filters.hashCode();
		result = prime * result + order.hashCode();
		result = prime * result + policy.hashCode();
		return result;
	}

	public WaitPosition getMode() {
		return mode;
	}

	public float getWaiting() {
		return waiting;
	}

	public boolean hasFilter(RouteLockType filter) {
		return filters.containsBit(filter);
	}

	public boolean isStrict() {
		return strict;
	}

	public boolean isWaiting() {
		return this.waiting > 0;
	}

	/**
	 * Keeps every other field and returns this when the flag already has the requested value.
	 */
	public FlowInfo withStrict(boolean s) {
		return strict == s//
				? this//
				: new FlowInfo(waiting, mode, s, filters, order, policy);
	}

	public FlowInfo addFilter(RouteLockType filter) {
		return filters.contains(filter) ? this
				: new FlowInfo(waiting, mode, strict, //
						filters.with(filter), order, policy);
	}

	public FlowInfo withOrder(SelectionMode od) {
		return order == od //
				? this
				: new FlowInfo(waiting, mode, strict, filters, od, policy);
	}

	public FlowInfo withWaitingAndMode(float wait, WaitPosition m) {
		return waiting == wait && mode == m ? this//
				: new FlowInfo(wait, m, strict, filters, order, policy);
	}

	@Override
	public String toString() {
		// Only the waiting time is printed, so two unequal instances can print the same text.
		return "Info: waiting=" + waiting;
	}
}
