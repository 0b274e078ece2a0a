/*
 * Pairs a RouteView with two FunctionSet tables derived from it and a step number. Most queries
 * read fallbackTable. getFallbackTable instead returns speedTable, or the RouteView's current
 * functions when speedTable is null, which happens only with ofTable. of builds both tables from
 * the RouteView's functions, differing only at step. ofLocTable inverts the base table below the
 * address info number plus one. A step of -1 marks the factories that take no step.
 */
package app.station;

import loco.protocol.AddressInfo;
import app.layout.model2.Address3;
import app.layout.model2.FunctionSet;
import app.layout.model2.RouteView;

public final class SpeedSteps {
	private final RouteView loc;
	private final FunctionSet speedTable;
	private final FunctionSet fallbackTable;
	private final int step;

	private SpeedSteps(
		final RouteView loc,
		final FunctionSet speedTable,
		final FunctionSet fallbackTable,
		final int step
	) {
		this.loc = loc;
		this.speedTable = speedTable;
		this.fallbackTable = fallbackTable;
		this.step = step;
	}

	public static SpeedSteps of(final RouteView loc, final int step, final boolean shortAddress) {
		final FunctionSet baseTable = loc.getFunctions();
		// For example, with step 3 and shortAddress true, speedTable is set(3, false) and
		// fallbackTable is set(3, true) of the same base.
		final FunctionSet speedTable = baseTable.set(step, !shortAddress);
		final FunctionSet fallbackTable = baseTable.set(step, shortAddress);
		return new SpeedSteps(loc, speedTable, fallbackTable, step);
	}

	public static SpeedSteps ofTable(final RouteView loc, final FunctionSet table) {
		return new SpeedSteps(loc, null, table, -1);
	}

	public static SpeedSteps ofLoc(final RouteView loc) {
		return ofLocTable(loc, loc.getFunctions());
	}

	public static SpeedSteps ofLocTable(final RouteView loc, final FunctionSet baseTable) {
		// For example, an address info number of 28 passes 29 to invertBelow.
		final FunctionSet speedTable = baseTable.invertBelow(loc.getAddressInfo().number() + 1);
		return new SpeedSteps(loc, speedTable, baseTable, -1);
	}

	public final int getStep() {
		return this.step;
	}

	public final AddressInfo getAddressInfo() {
		return this.loc.getAddressInfo();
	}

	public final Address3 getId() {
		return this.loc.getId();
	}

	public final int getSpeedFor(final int... args) {
		// The packed bits of the given indices are narrowed to int, so anything above 32 bits is
		// lost.
		return (int)this.fallbackTable.packBits(args);
	}

	public final int getMaxStep() {
		return this.loc.getAddressInfo().number();
	}

	public FunctionSet getTable() {
		return this.fallbackTable;
	}

	public final FunctionSet getFallbackTable() {
		final FunctionSet speedTable = this.speedTable;
		return speedTable == null ? this.loc.getFunctions() : speedTable;
	}

	public final int getSpeedValue(final int bitPos, final int bitCount) {
		// Narrowed to int in the same way as getSpeedFor.
		return (int)this.fallbackTable.extractBits(bitPos, bitCount);
	}

	public final RouteView getLoc() {
		return this.loc;
	}

	public final boolean isStepValid(final int index) {
		return this.fallbackTable.get(index);
	}
}
