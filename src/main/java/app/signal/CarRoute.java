/*
 * Keeps a car route's lane devices in step with its ITEMS value. A PanelAdapter tracks the devices
 * in that set. When one is released, onRouteUpdated filters it out of the set, and the resulting
 * value change reaches handleLanes again.
 */
package app.signal;

import app.event.listener.ControllerListener;
import app.layout.model2.ActionProperty;
import app.layout.model2.CarRoute3;
import app.layout.model2.RailDevice;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CarRoute extends AbstractTrainRoute {

	private static final Logger LOG = Logger.getLogger(CarRoute.class.getName());

	private final PanelAdapter lanesController;

	public CarRoute(String id, String name, boolean detail) {
		super(id, name, detail);
		this.lanesController = new PanelAdapter(new ControllerListener() {
			@Override
			public void released(RailDevice val) {
				onRouteUpdated(val);
			}
		});
	}

	@Override
	protected void onValueChanged(ActionProperty key, Object oldValue) {
		if (key == ActionProperty.ITEMS) {
			// The old and current sets are passed in before super, so the adapter's tracking is
			// moved across first.
			handleLanes((CarRoute3) oldValue, getFunctions());
		}
		super.onValueChanged(key, oldValue);
	}

	private void handleLanes(CarRoute3 devs, CarRoute3 item) {
		// Logs only when updateFromSets reports that the tracked set changed.
		if (lanesController.updateFromSets(devs, item, null)) {
			Logger lg = LOG;
			if (lg.isLoggable(Level.FINER)) {
				lg.finer("Lanes changed for car route " + getId());
			}
		}
	}

	@Override
	public void refresh() {
		// Clears the adapter's tracking before the superclass refresh runs.
		lanesController.clear();
		super.refresh();
	}

	/**
	 * A removed device is dropped from the lane set. setFunctions runs only when filterBy()
	 * returned a different set.
	 */
	void onRouteUpdated(RailDevice con) {
		CarRoute3 lane = getFunctions();
		CarRoute3 newLane = lane.filterBy(con);
		if (lane != newLane) {
			setFunctions(newLane);
		}
	}
}
