/*
 * Abstract controller that owns the display settings, the reservation manager and a set of
 * components built by the subclass through createFactory. It ties them to item-change listeners
 * and to the connected interfaces. Most setters follow one pattern. If getClientSession() returns
 * a session, the change is only sent as a property-set request through its dispatcher. Otherwise
 * the matching apply method stores it in the settings and, when getInfoServer() has connections,
 * broadcasts it as a property change. Listeners are told of changes asynchronously through the
 * scheduleRefresh methods. The constructor builds and limits the components, open opens them in a
 * fixed order, start and setStatus drive the interfaces, and close shuts everything down.
 */
package app.signal;

import app.capability.Capabilities;
import app.concurrent.ThreadPools;
import app.capability.DemoCapabilities;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.Messages;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Status;
import app.event.listener.ItemChangeListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.TrainSection;
import app.layout.model2.CarControlOption;
import app.layout.model2.ControlRole;
import app.layout.model2.InterfaceService;
import app.layout.model2.LayoutEditor;
import app.layout.model2.MessageSink;
import app.layout.model2.ProjectStore;
import app.layout.model2.RailwayView;
import app.layout.model2.RouteSettings;
import app.layout.model2.TrainControlOption;
import app.layout.model2.Workspace;
import app.model.Scale;
import app.model.SpeedControl;
import app.pathing.ReservationManager;
import app.station.Accessory;
import app.station.SettingType;
import app.station.TrackState;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Abstract implementation of a railway controller.
 */
public abstract class BaseController 
	implements LayoutEditor, ComponentProvider
{
	static Logger LOG = Logger.getLogger(BaseController.class.getName());
    /**
     * The delay in milliseconds between the scheduled calls on the interfaces.
     */
    private final static int CONNECT_DELAY = ParseUtil.parseInt
    		(System.getProperty("connect.delay"), 500);

	/**
	 * Receives onAdded, onMoved, onUpdated or onRemoved through forEachAsync, so a callback may
	 * run after the triggering method has returned.
	 */
	private final ConcurrentSnapshotSet<ItemChangeListener> listeners =
			ConcurrentSnapshotSet.create();
    /**
     * Holds the Workspace given to setConfig; getConfig may return null until then, and
     * setGradient and logError check for that.
     */
    private AtomicReference<Workspace> controlHandle = new AtomicReference<>();
    private AtomicBoolean paused = new AtomicBoolean();
    /**
     * Current pause state: isPaused reads it, and only applyPaused changes it.
     */
    private AtomicBoolean pauseFlag = new AtomicBoolean();
    
	/**
	 * Role passed to the constructor: isNone chooses the scheduler argument, getSummary returns it
	 * and onCapabilities checks isSlave on it.
	 */
	private final ControlRole app;
	private final RailwayView settings;
    private final ReservationManager dispatcher;

    private final ProjectStore clock;
    private final InterfaceService timetable;
    private final RouteSettings alarms;

	protected final SignalListener layouts;
	private final app.layout.model2.LayoutListener statusLine;
	protected final InterfaceListener interfaces;
	protected final RailEventListener inputs;
	protected final LocomotiveHandler relays;
	protected final LocomotiveListener devices;
	protected final TrainTracker sensors;
	protected final TrackRouteListener signals;
	protected final TrainRouteHandler turnouts;
	protected final LayoutListener routes;
	protected final Locomotive3 locks;
	protected final TrackRouteFeedbackListener blocks;
	protected final ItemContract lights;
	protected final RelayListener tracks;
	protected final TrainListener2 power;
	protected final SignalListener2 trains;
	protected final ShiftTableView cars;
	protected final SignalHandler alerts;
    
	protected BaseController(ControlRole app) {
        this.app = app;
		this.settings =  new ControlScheduler(app.isNone() ? 2 : 1);
		this.dispatcher = new ReservationManager(this);

	    // createFactory runs inside this constructor, before any subclass field initializer, so an
	    // override must not rely on subclass fields.
	    final ComponentBundle bundle = createFactory();
	    // Each field takes the component from the bundle getter on its own line, and the accessors
	    // below return those fields; the field names, getter names and accessor names do not match
	    // (sensors holds getSignals() and is returned by getIndex()).
	    this.clock = bundle.getNetwork();
	    this.timetable = bundle.getTimetable();
	    this.alarms = bundle.getClock();
	    
	    this.statusLine = bundle.getRules();
	    this.interfaces = bundle.getSensors();
	    this.layouts = bundle.getSwitches();
	    this.inputs = bundle.getListener();
	    this.relays = bundle.getSpeeds();
	    this.devices = bundle.getTrains();
	    this.sensors = bundle.getSignals();
	    this.signals = bundle.getSections();
	    this.turnouts = bundle.getTimers();
	    this.routes = bundle.getMarkers();
	    this.locks = bundle.getBlocks();
	    this.blocks = bundle.getRoutes();
	    this.lights = bundle.getLabels();
	    this.tracks = bundle.getLinks();
	    this.power = bundle.getLaneService();
	    this.trains = bundle.getPaths();
	    this.cars = bundle.getMeters();
	    this.alerts = bundle.getNodes();
	    
		// Must come after every component field is assigned, because onCapabilities calls into
		// locks, tracks, interfaces and the other components.
		onCapabilities(DemoCapabilities.getInstance());
	}
	
	private void notifyAdded(ItemChangeListener listener) {
        listener.onAdded(this);		
	}
	
	private void notifyMoved(ItemChangeListener listener) {
        listener.onMoved(this);		
	}
	
	private void notifyUpdated(ItemChangeListener listener) {
        listener.onUpdated(this);		
	}
	
	private void notifyRemoved(ItemChangeListener listener) {
        listener.onRemoved(this);		
	}

	@Override
	public final TrainTracker getIndex() {
		return sensors;
	}
	
    /**
     * Set scale.
     * @param scale
     */
	@Override
	public final void setCalibration(Scale scale) {
		// A client only requests the change; the local settings are updated through applyScale
		// only when there is no client session.
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.SCALE, scale);
		} else {
			applyScale(scale);
		}
	}

    /**
     * Reports a status message.
     */
	@Override
    public void setGradient(Status status) {
		// A status is shown in the workspace if one is set, always logged, and sent to clients
		// only while the info server has connections.
		MessageSink cp = getConfig();
		if (cp != null) {
			cp.showStatus(status);
		}
		LOG.info(status.getLabel());
		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			nc.getResponder().sendControlMessage(status);
		}
    }
	
    /**
     * Set PAUSE status.
     */
	@Override
	public final void setPaused(boolean paused) {
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendControlFlag
			(EventType.PAUSE, paused);
		} else {
			applyPaused(paused);
		}
	}
	
	@Override
    public final boolean isPaused() {
		// Reflects only changes made through applyPaused, so after setPaused on a client it stays
		// unchanged until that call arrives.
		return pauseFlag.get();
    }

    /**
     * Start controller.
     */
	@Override
    public final void start() {
		// Asks each enabled, available interface to connect, spaced CONNECT_DELAY apart; an
		// IOException from one interface is logged and does not stop the others.
		runForEachInterface(new app.station.AccessoryCallback("connect") {

			@Override
			public void onAccessory(Accessory t) {
				t.requestStatus(TrackState.CONNECT);
			}

			@Override
			public void onError(IOException ex, Accessory t) {
				BaseController.this.logError("Could not connect to interface '" + t.getName() + "' : "
						+ ex.getLocalizedMessage());
			}
			
		}, CONNECT_DELAY);
    }
    
    @Override
    public void setOptions(SpeedControl opts) {
    	ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.TRAIN_SPEEDS, opts);
		} else {
			applyTrainSpeeds(opts);
		}
    }

    public final void applyScale(Scale scale) {
		// Stores the scale locally, then tells connected clients as a property change rather than
		// a set request.
		settings.setDisplayConfig(scale);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.SCALE, scale);
		}    	
    }

    @Override
    public void setTitle(String comment) {
    	ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.COMMENT, comment);
		} else {
			applyComment(comment);
		}
    }

    protected final void scheduleRefreshRoutes() {
		// Sends onRemoved to every listener asynchronously.
		listeners.forEachAsync((l) -> notifyRemoved(l));
    }

    @Override
    public void setListener(BitEnumSet<TrainControlOption> signalOpts) {
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.TRAIN_OPTIONS, signalOpts);
		} else {
			applyTrainOptions(signalOpts);
		}    	
    }

    protected final void scheduleRefreshBlocks() {
		// Sends onAdded to every listener asynchronously.
		listeners.forEachAsync((l) -> notifyAdded(l));
    }

    /**
     * Set accessory mode.
     * @param accessoryMode
     */
	@Override
    public final void setMode(app.model.Category accessoryMode) {
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.GAUGE, accessoryMode);
		} else {
			applyGauge(accessoryMode);
		}		
	}

    protected final void scheduleRefreshLocks() {
		// Sends onMoved to every listener asynchronously; applyPaused uses it.
		listeners.forEachAsync((l) -> notifyMoved(l));
	}

    @Override
    public void setFilter(BitEnumSet<CarControlOption> carOpts) {
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.CAR_OPTIONS, carOpts);
		} else {
			applyCarOptions(carOpts);
		}    	
    }

    protected final void scheduleRefreshSignals() {
		// Sends onUpdated to every listener asynchronously; refreshAll uses it.
		listeners.forEachAsync((l) -> notifyUpdated(l));
	}

	/**
	 * @param opts the options to set
	 */
	public void applyOptions(BitEnumSet<app.layout.model2.ControlOption> opts) {
		settings.setTrains(opts);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.OPTIONS, opts);
		}    	
	}

    /**
     * @return the data-model
     */
    @Override
    public final ProjectStore getStore() {
        return clock;
    }
    
    public final void applyPaused(boolean paused) {
    	// getAndSet returns the previous state, so nothing happens when it already equals the new
    	// one. With pauseFlag false, applyPaused(true) finds false != true, notifies listeners and
    	// sends PAUSED; a second applyPaused(true) gets true back and does nothing.
    	boolean unchanged = pauseFlag.getAndSet(paused) == paused;
    	if (!unchanged) {
        	scheduleRefreshLocks();
    		
    		InfoServer nc = getInfoServer();
    		if (nc != null && nc.hasConnections()) {
    			SwitchBoardStreamer resp = nc.getResponder();
            
    			resp.sendControlFlag(EventType.PAUSED, paused);
    		}    		
    	}    	
    }

    public void applyOption(SettingType option, Object value) {
    	// Dispatches a setting to its apply method by type. A value of the wrong class throws
    	// ClassCastException, except that the element type of the BitEnumSet casts is not checked
    	// at runtime. Types without a case are ignored.
    	switch (option) {
    	case SCALE:
    		applyScale((Scale)value);
    		break;
    	case GAUGE:
    		applyGauge((app.model.Category)value);
    		break;
		case OPTIONS:
			applyOptions((BitEnumSet<app.layout.model2.ControlOption>)value);
    		break;
		case TRAIN_OPTIONS:
			applyTrainOptions((BitEnumSet<TrainControlOption>)value);
    		break;
		case CAR_OPTIONS:
			applyCarOptions((BitEnumSet<CarControlOption>)value);
    		break;
    	case TRAIN_SPEEDS:
    		applyTrainSpeeds((SpeedControl)value);
    		break;
    	case COMMENT:
    		applyComment((String)value);
    		break;
    	default:
    		break;
    	}    	
    }

	@Override
	public final ControlRole getSummary() {
		return app;
	}

	public void refreshAll() {
		scheduleRefreshSignals();
	}

	/**
	 * Resets this controller.
	 */
	@Override
    public void reset() {
    }

    /**
     * Set all track interfaces to the specified mode.
     * 
     * @param mode the run mode
     */
    public void setStatus(final TrackState mode) {
		// Delay 0 schedules every interface at once on the pool built by runForEachInterface;
		// failures are logged with the requested mode.
		runForEachInterface(new app.station.AccessoryCallback("setStatus") {

			@Override
			public void onAccessory(Accessory t) {
				t.requestStatus(mode);
			}

			@Override
			public void onError(IOException ex, Accessory t) {
				BaseController.this.logError("Could not set interface '" + t.getName() + "' to status " + mode.name() + " : "
						+ ex.getLocalizedMessage());
			}
			
		}, 0);    	
    }

	/**
	 * @param opts the options to set
	 */
	public void applyTrainOptions(BitEnumSet<TrainControlOption> opts) {
		settings.setSignals(opts);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.TRAIN_OPTIONS, opts);
		}    	
	}

    /**
     * @return the settings
     */
    @Override
    public final RailwayView getDisplay() {
        return settings;
    }

    public void applyTrainSpeeds(SpeedControl opts) {
		settings.setStatus(opts);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.TRAIN_SPEEDS, opts);
		}    	
    }

    @Override
    public final RouteSettings getSchedule() {
        return alarms;
    }

    /**
     * Clears the layout.
     */
    @Override
    public final void refresh() {
        // Empties the reservation manager and each component reachable through the accessors; the
        // store, policy, schedule and getIterator() components are not cleared here.
        getProvider().clearAll();
        getRecorder().clear();
        getModel().clear();
		getStatus().clear();
		getCache().clear();
		getTracker().clear();
		getLayout().clear();
		getSettings().clear();
		getRegistry().clear();
		getTimetable().clear();
		getRoster().clear();
		getHistory().clear();
		getFilterSet().clear();
		getMonitor().clear();
		getIndex().clear();
		getBuffer().clear();
		getResources().clear();
		getQueue().clear();
    }

    @Override
	public void removeItemChangeListener(ItemChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void onCapabilities(Capabilities cap) {
		// A slave role disables locks and reports power off to tracks without applying any limits.
		// Otherwise each component's maximum size comes from the capability count on the same
		// line, and locks and tracks get their flags from hasRoutes and hasCars.
		if (getSummary().isSlave()) {
			locks.setEnabled(false);
			tracks.onPowerChanged(false);
		} else {
			interfaces.setMaxSize(cap.getInterfaceCount());
			layouts.setMaxSize(cap.getFeedbackCount());
			inputs.setMaxSize(cap.getAccessoryCount());
			relays.setMaxSize(cap.getBoosterCount());
			devices.setMaxSize(cap.getBlockCount());
			signals.setMaxSize(cap.getLocCount());
			locks.setEnabled(cap.hasRoutes());
			power.setMaxSize(cap.getLaneCount());
			tracks.setMaxSize(cap.getSignalCount());
			tracks.onPowerChanged(cap.hasCars());
			alerts.setMaxSize(cap.getActionCount());
		}
	}

	@Override
	public final ReservationManager getProvider() {
		return dispatcher;
	}

	@Override
	public app.layout.model2.LayoutListener getIterator() {
		return statusLine;
	}

	@Override
	public void close() {
        // Interfaces are closed first, each on its own; an IOException is logged with the
        // interface type and the loop goes on with the next one.
        for (Accessory dev: getQueue()) {
            try {
                dev.close();
            } catch (IOException e) {
                logError(Messages.translateFormat("main.error.interface.close",
                		dev.getType().name()));
            }
        }
		alarms.close();
		dispatcher.shutdown();
	    statusLine.close();

	    alerts.close();
		cars.close();
		lights.close();
		
		blocks.close();
		locks.close();
		signals.close();
		tracks.close();
		sensors.close();
		devices.close();
 		power.close();
		inputs.close();
		layouts.close();
		interfaces.close();
		settings.close();
		
		// After everything is closed, listeners still receive onAdded asynchronously.
		scheduleRefreshBlocks();
	}

	public void applyCarOptions(BitEnumSet<CarControlOption> opts) {
		settings.setRoutes(opts);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.CAR_OPTIONS, opts);
		}    	
	}

	public void applyComment(String label) {
		settings.setMessage(label);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.COMMENT, label);
		}    	
	}

	/**
	 * Opens this controller and its components.
	 */
	@Override
    public void open() {
    	// Store, interface service, schedule and status component open before the interface list
    	// and the other components; SessionController starts its server only after this returns.
    	this.clock.open();
    	this.timetable.open();
    	this.alarms.open();
    	this.statusLine.open();
    	
    	this.interfaces.open();
    	this.layouts.open();
    	this.inputs.open();
    	this.sensors.open();
    	this.relays.open();
    	this.devices.open();
    	this.routes.open();
    	this.blocks.open();
    	this.lights.open();
    	this.signals.open();
    	this.turnouts.open();
    	this.locks.open();
    	this.power.open();
    	this.cars.open();
    	this.tracks.open();
    	this.trains.open();
    	this.alerts.open();
    }

	@Override
    public void pause() {
    }

	protected abstract ComponentBundle createFactory();

	@Override
    public final void clear2() {
        // Sends STOP to all enabled interfaces.
        setStatus(TrackState.STOP);
    }

	@Override
	public final LayoutEditor getAuxiliary() {
		return this;
	}

	@Override
	public void addItemChangeListener(ItemChangeListener listener) {
		listeners.add(listener);		
	}

	public final void applyGauge(app.model.Category category) {
		settings.setLinks(category);

		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendPropertyChanged
			(Category.SETTINGS, null, SettingType.GAUGE, category);
		}    	
	}    

    @Override
    public final void load() {
        // Sends GO to all enabled interfaces.
        setStatus(TrackState.GO);
    }
    
    @Override
    public final void setConfig(Workspace ch) {		
		// May be called from any thread; the atomic reference makes the new workspace visible to
		// later getConfig calls.
		controlHandle.set(ch);
    }

    public void logError(String message) {
		// Errors reach the workspace only when one is set, and are always logged as severe.
		MessageSink cp = getConfig();
		if (cp != null) {
			cp.showError(message);
		}
		LOG.severe(message);    	
    }

    @Override
    public final void resume() {
        // If a section named SYSTEM_ALARM exists it is cleared; otherwise the interface service is
        // asked to beep.
        TrainSection si = getRecorder().findByName("SYSTEM_ALARM");
        if (si != null) {
        	si.clear();
        } else {
        	timetable.beep(3, 400);
        }
    }

    /**
     * Do something on all enabled interfaces.
     * 
     * @param callback callback for interfaces
     * @param delay millisecond to add to each invocation
     */
    final void runForEachInterface(final app.station.AccessoryCallback callback, int delay) {
    	// Works on a snapshot of the interface list, so interfaces added meanwhile are not
    	// included. An empty list returns before any pool is created.
    	Collection<Accessory> queue = getQueue().getSnapshot();
        int count = queue.size();
        if (count == 0) {
            return;
        }
        ScheduledExecutorService service;
        final String name = callback.getName();
        // One interface gets a single-thread pool; otherwise the pool has at most 3 threads, so 5
        // interfaces share 3 threads. The count includes interfaces that are skipped below.
        if (count == 1) {
            service = ThreadPools.newNamedSingleThreadPool(name);
        } else {
            int maxThreads = 3;
            service = ThreadPools.newNamedPool(Math.min(count, maxThreads), callback.getName());
        }
        int index = 0;

        for (final Accessory dev : queue) {
            // Disabled interfaces and interfaces whose type is unavailable are skipped without
            // advancing index, so the scheduled delays stay evenly spaced.
            if (!dev.isEnabled()) {
                continue;
            }
            if (!dev.getType().isAvailable()) {
            	continue;
            }
            Runnable r = () -> {
                try {
                	callback.onAccessory(dev);
                } catch (IOException e) {
                	callback.onError(e, dev);
                }
            };
            // The nth scheduled interface, counting from zero, waits delay * n milliseconds.
            int delay2 = delay * index;
			service.schedule(r, delay2, TimeUnit.MILLISECONDS);
            index++;
        }
        // shutdown lets the already scheduled tasks run and lets the pool end afterwards; this
        // method does not wait for them.
        service.shutdown();
    }
    
    @Override
    public final Workspace getConfig() {
		return controlHandle.get();
    }

	/**
	 * These accessors return the components fixed at construction and never change; refresh and
	 * close reach most components through them.
	 */
	@Override
	public final RailEventListener getBuffer() {
		return inputs;
	}

	@Override
	public final LocomotiveListener getFilterSet() {
		return devices;
	}

	@Override
	public final InterfaceService getPolicy() {
		return timetable;
	}

	@Override
	public final LocomotiveHandler getMonitor() {
		return relays;
	}

	@Override
	public final RelayListener getStatus() {
		return tracks;
	}

	@Override
	public final ShiftTableView getCache() {
		return cars;
	}

	@Override
	public final SignalHandler getRecorder() {
		return alerts;
	}

	@Override
	public final Locomotive3 getLayout() {
		return locks;
	}

	@Override
	public final SignalListener getResources() {
		return layouts;
	}

	@Override
	public final ItemContract getTimetable() {
		return lights;
	}

	@Override
	public final InterfaceListener getQueue() {
		return interfaces;
	}

	@Override
	public final LayoutListener getHistory() {
		return routes;
	}

	@Override
	public final SignalListener2 getModel() {
		return trains;
	}

	@Override
	public final TrainRouteHandler getSettings() {
		return turnouts;
	}

	@Override
	public final TrainListener2 getTracker() {
		return power;
	}

	@Override
	public final TrackRouteListener getRegistry() {
		return signals;
	}

	@Override
	public final TrackRouteFeedbackListener getRoster() {
		return blocks;
	}

	@Override
	public void setCallback(BitEnumSet<app.layout.model2.ControlOption> opts) {
		// Same pattern as setCalibration: a client sends an OPTIONS set request, while a
		// standalone controller applies the options and publishes them.
		ClientSession ci = getClientSession();
		if (ci != null) {
			ci.getDispatcher().sendPropertySet
			(Category.SETTINGS, null, SettingType.OPTIONS, opts);
		} else {
			applyOptions(opts);
		}
	}

	@Override
	public final void goOffline() {
		// Sends OFFLINE to all enabled interfaces.
		setStatus(TrackState.OFFLINE);
	}
	
}
