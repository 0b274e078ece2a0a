/*
 * Holds the shared settings of a railway view: a named thread pool plus nine values, each kept in
 * its own AtomicReference so that readers and writers on different threads always see a whole
 * value. Most of the values are read and written through a getter/setter pair whose names differ,
 * so the pairing is by field and not by name. For example, setDisplayConfig writes the value that
 * getColor returns, and setTrains writes the value that getStates returns. close shuts down the
 * pool and leaves every stored value readable.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.concurrent.ThreadPriority;
import app.layout.model2.CarControlOption;
import app.layout.model2.Defaults;
import app.layout.model2.ControlOption;
import app.layout.model2.RailwayView;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TrainControlOption;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;

import java.util.concurrent.atomic.AtomicReference;

public final class ControlScheduler implements RailwayView, Defaults {

	/**
	 * Thread pool created in the constructor and returned by getSettings. This object owns it and
	 * stops it in close.
	 */
	private final TaskScheduler scheduler;
	/**
	 * Written by setDisplayConfig and read by getColor.
	 */
	private final AtomicReference<Scale> modeRef;
	/**
	 * Written by setLinks and read by getRoute.
	 */
	private final AtomicReference<Category> displayRef;
	private final AtomicReference<LengthUnit> settingsRef;
	/**
	 * Read by getStyle. No setter in this class writes it, so getStyle returns SpeedUnit.DEFAULT.
	 */
	private final AtomicReference<SpeedUnit> configRef;
	/**
	 * Written by setTrains and read by getStates.
	 */
	private final AtomicReference<BitEnumSet<ControlOption>> optionsRef;
	/**
	 * Written by setSignals and read by getSignals.
	 */
	private final AtomicReference<BitEnumSet<TrainControlOption>> connectionsRef;
	/**
	 * Written by setRoutes and read by getDirections.
	 */
	private final AtomicReference<BitEnumSet<CarControlOption>> registryRef;
	/**
	 * Written by setStatus and read by getDetail.
	 */
	private final AtomicReference<SpeedControl> healthRef;
	/**
	 * Written by setMessage and read by getName.
	 */
	private final AtomicReference<String> labelRef;

	/**
	 * poolSize goes straight to ThreadScheduler.ofSize, and every reference starts at its type's
	 * default, so each getter returns a non-null default until its setter is called.
	 */
	public ControlScheduler(int poolSize) {
		this.scheduler = ThreadScheduler.ofSize("Control scheduler", poolSize, ThreadPriority.DEFAULT);
		this.modeRef = new AtomicReference<>(Scale.DEFAULT_SCALE);
		this.displayRef = new AtomicReference<>(Category.DEFAULT);
		this.settingsRef = new AtomicReference<>(LengthUnit.DEFAULT);
		this.configRef = new AtomicReference<>(SpeedUnit.DEFAULT);
		this.optionsRef = new AtomicReference<>(Defaults.defaultState);
		this.connectionsRef = new AtomicReference<>(Defaults.defaultSignal);
		this.registryRef = new AtomicReference<>(Defaults.defaultDirection);
		this.healthRef = new AtomicReference<>(SpeedControl.DEFAULT);
		this.labelRef = new AtomicReference<>("");
	}

	@Override
	public TaskScheduler getSettings() {
		return this.scheduler;
	}

	@Override
	public void setDisplayConfig(Scale scale) {
		this.modeRef.set(scale);
	}

	@Override
	public void setStatus(SpeedControl control) {
		this.healthRef.set(control);
	}

	@Override
	public void setMessage(String label) {
		this.labelRef.set(label);
	}

	@Override
	public void setSignals(BitEnumSet<TrainControlOption> options) {
		this.connectionsRef.set(options);
	}

	@Override
	public void setLinks(Category category) {
		this.displayRef.set(category);
	}

	@Override
	public void setRoutes(BitEnumSet<CarControlOption> options) {
		this.registryRef.set(options);
	}

	@Override
	public String getName() {
		return this.labelRef.get();
	}

	/**
	 * Only the pool is stopped; the stored values stay in place.
	 */
	@Override
	public void close() {
		this.scheduler.shutdown();
	}

	@Override
	public Scale getColor() {
		return this.modeRef.get();
	}

	@Override
	public BitEnumSet<ControlOption> getStates() {
		return this.optionsRef.get();
	}

	@Override
	public BitEnumSet<TrainControlOption> getSignals() {
		return this.connectionsRef.get();
	}

	@Override
	public BitEnumSet<CarControlOption> getDirections() {
		return this.registryRef.get();
	}

	@Override
	public Category getRoute() {
		return this.displayRef.get();
	}

	@Override
	public SpeedUnit getStyle() {
		return this.configRef.get();
	}

	@Override
	public void setTrains(BitEnumSet<ControlOption> options) {
		this.optionsRef.set(options);
	}

	@Override
	public SpeedControl getDetail() {
		return this.healthRef.get();
	}
}
