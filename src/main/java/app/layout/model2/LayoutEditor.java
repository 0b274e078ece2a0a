/*
 * Declares the central access point of the layout model. Getters hand out the stores, managers,
 * views and device services; setters push configuration such as scale, mode, title, gradient and
 * the car, train and control option sets; and the lifecycle methods drive the model's running
 * state. Item change listeners are added and removed through a matching pair of methods. Because
 * it extends CapabilitiesCallback, every implementation must also answer capability callbacks.
 */
package app.layout.model2;

import app.capability.CapabilitiesCallback;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.Status;
import app.event.listener.ItemChangeListener;
import app.pathing.ReservationManager;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;
import app.net.BuildInfo;

public interface LayoutEditor extends CapabilitiesCallback {

	public SignalFactory2 getLayout();
	public ItemManager getIndex();
	public ProjectStore getStore();
	public Workspace getConfig();
	public RouteSettings getSchedule();
	public Creator getTimetable();
	public RouteManager getRoster();
	public ControlRole getSummary();
	public TrackFactory getStatus();
	public TrainBlockManager getFilterSet();
	public TrackRouteContainer getQueue();
	public ReservationManager getProvider();
	public RailwayView getDisplay();
	public ItemRepository getMonitor();
	public RouteStore getSettings();
	public EntryFactory getRegistry();
	public ViewBase getCache();
	public LayoutListener getIterator();
	public BuildInfo getBuildInfo();
	public PointListener getTracker();
	public DriverFactory getHistory();
	public SwitchFactory getModel();
	public InterfaceService getPolicy();
	public FeedbackRepository getResources();
	public SignalFactory getBuffer();
	public ControllerDevice getRecorder();

	public void setConfig(Workspace cfg);

	/**
	 * Lifecycle: load and update, open and start, pause and resume, reset, then close.
	 */
	public boolean isPaused();
	public void refresh();

	public void load();
	public void goOffline();

	public void start();
	public void open();

	public void clear2();
	public void reset();
	public void pause();
	public void resume();
	public void close();

	public void setGradient(Status envLevel);
	public void setCalibration(Scale scl);
	public void setFilter(BitEnumSet<CarControlOption> carOptions);
	public void setPaused(boolean b);
	public void setMode(Category mode);
	public void setTitle(String title);
	public void setOptions(SpeedControl parseSpeedControl);
	public void setListener(BitEnumSet<TrainControlOption> of);

	/**
	 * Removal takes the same listener object that was passed to addItemChangeListener.
	 */
	public void removeItemChangeListener(ItemChangeListener obj);
	public void setCallback(BitEnumSet<ControlOption> callbacks);
	public void addItemChangeListener(ItemChangeListener modelObserver);

	/**
	 * Whether interfaces without vehicle control still send function changes: the layout option
	 * FUNCTION_CONTROL, off unless the settings set it.
	 */
	public default boolean isFunctionControl() {
		// The default reads the display's state set afresh on each call, so it follows later
		// changes to that set. It needs getDisplay and getStates to return non-null values, or the
		// call throws NullPointerException.
		return getDisplay().getStates().contains(ControlOption.FUNCTION_CONTROL);
	}
}
