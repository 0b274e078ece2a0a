/*
 * Base for layout items that keep every property in an ordinal map keyed by a property definition,
 * with name, description, comment and id filled in at construction. Writes come in two kinds. The
 * store methods write raw values. The put methods forward a changed value to the controller's
 * updateValue when one is attached, and otherwise fall through to setProperty. setProperty
 * type-checks the value, updates the map and, on a real change, runs the rename hook and
 * onValueChanged. Listeners are held in a concurrent snapshot set, and scheduler, editor, view and
 * settings lookups all go through the controller, returning null or defaults without one.
 */
package app.signal;

import app.layout.model2.ControlOption;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.PlatformInfo;
import app.concurrent.Threads;
import app.event.listener.PropertyListener;
import app.layout.model2.Address3;
import app.layout.model2.CancelCallback;
import app.layout.model2.EventListener;
import app.layout.model2.SortableObject;
import app.layout.model2.LayoutEditor;
import app.layout.model2.TrainControlOption;
import app.layout.model2.PropertyDefinition;
import app.layout.model2.PropertyKeyFilter;
import app.layout.model2.PropertyStore;
import app.layout.model2.SettingsBase;
import app.layout.model2.RailwayView;
import app.layout.model2.TaskScheduler;
import app.model.Scale;
import app.model.SpeedControl;
import app.pathing.ReservationManager;

import java.io.File;
import java.util.function.Consumer;
import java.util.logging.Logger;

public abstract class AbstractTrackItem<T extends PropertyStore<T, G, L>, G extends PropertyKeyFilter, L extends PropertyListener<T, G>, IC extends EventListener<T, G, ?>> implements PropertyStore<T, G, L> {
	private static final Logger logger = Logger.getLogger(AbstractTrackItem.class.getName());
	
	protected static final Float NAN_VALUE = Float.NaN;
	
	protected static final Float ZERO_VALUE = 0f;

	/**
	 * Receives property events through forEachAsync and release events through forEach2.
	 */
	private final ConcurrentSnapshotSet<L> listeners = ConcurrentSnapshotSet.create();

	/**
	 * Wraps this item; it is cleared by refresh.
	 */
	private final ClearableHolder<T> holder;

	protected final PropertyDefinition<G> keys;
	
	/**
	 * Backing store for every property value, sized by keys.getMaximum() and indexed by the key
	 * objects.
	 */
	private final OrdinalMap<G> object;
	
	/**
	 * Cached name returned by getName and replaced only by setName. It can differ from getLabel,
	 * which reads the name key from the map.
	 */
	private volatile String name;

	private volatile IC controller;
	
	protected AbstractTrackItem(String name, String secondaryName, PropertyDefinition<G> keys) {
		holder = new ClearableHolder<T>(self());
		this.keys = keys;
		this.name = name;
		// The map must exist before the four initial puts below; these bypass setProperty, so no
		// events fire during construction.
		object = OrdinalMap.of(keys.getMaximum());
		object.put(keys.getName(), name);
		object.put(keys.getDescription(), secondaryName);
		object.put(keys.getComment(), "");
		object.put(keys.getDefaultValue(), Address3.NONE);
	}

	/**
	 * The action runs in finally, so it still executes after an interrupted sleep, just earlier
	 * than requested.
	 */
	private void sleepAndRun(long delayMs, Runnable action) {
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			action.run();
		}
	}
	
	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	private void runDelayed(long delayMs, Runnable action) {
		sleepAndRun(delayMs, action);
	}
	
	/**
	 * The controller gets the previous name before the cached name field is refreshed. The field
	 * is set from getLabel(), not from the new name value.
	 */
	private void notifyNameChanged(String previousName) {
		IC k = controller;
		if (k != null)
			k.renameItem(previousName, self());
		setName(getLabel());
	}
	
	public final TaskScheduler getScheduler() {
		SettingsBase<?> context = controller;
		return context == null ? null : context.getScheduler();
	}
	
	public final void setController(IC k) {
		// The identity check makes reassigning the same controller a no-op. onControllerAttached
		// therefore fires only on a real change to a non-null controller.
		if (controller != k) {
			controller = k;
			if (k != null)
				onControllerAttached();
		}
	}
	
	@Override
	public final Address3 getId() {
		return (Address3) object.get(keys.getDefaultValue());
	}
	
	protected final void putFloat(G key, float value) {
		putValue(key, Float.valueOf(value));
	}
	
	protected final void putInt(G key, int value) {
		putValue(key, Integer.valueOf(value));
	}
	
	protected final void putValue(G key, Object value) {
		IC k = controller;
		// The volatile field is read once into k, so the null check and the call use the same
		// controller. Without a controller the map is written via setProperty. With one, an equal
		// value is dropped and a different value goes to updateValue, leaving the map untouched
		// here.
		if (k == null)
			setProperty(key, value);
		else if (!Comparisons.equalObjects(getProperty(key), value))
			k.updateValue(self(), key, value);
	}
	
	protected final void putBoolean(G key, boolean value) {
		putValue(key, Boolean.valueOf(value));
	}
	
	public final void setTitle(String value) {
		putValue(keys.getName(), value);
	}
	
	@Override
	public final void setComment(String value) {
		putValue(keys.getComment(), value);
	}
	
	@Override
	public final boolean setProperty(G key, Object value) {
		Object v;
		// A null value removes the key instead of storing null, and the removed value serves as
		// the old value.
		if (value == null)
			v = object.remove(key);
		else {
			// The value's class must be assignable to the key's declared class. For example, an
			// Integer for a key declared as Float is logged and rejected with false, leaving the
			// map unchanged.
			if (!key.getValueClass().isAssignableFrom(value.getClass())) {
				logger.severe("Cannot put object of type " + String.valueOf(value.getClass()) + " into " + key);
				return false;
			}
			v = object.replace(key, value);
		}
		// A change is detected by comparing the new value with the previous one, so rewriting an
		// equal value fires no events.
		boolean changed = !Comparisons.equalObjects(value, v);

		if (changed) {
			// The rename path runs before the generic listeners. The controller thus receives the
			// previous name while the map already holds the new one.
			if (key.isName())
				notifyNameChanged((String) v);
			onValueChanged(key, v);
		}
		return changed;
	}
	
	@Override
	public final void setFloat(G key, float value) {
		setProperty(key, Float.valueOf(value));
	}
	
	@Override
	public final void setDescription(String value) {
		putValue(keys.getDescription(), value);
	}
	
	@Override
	public final Object getProperty(G key) {
		return object.get(key);
	}
	
	@Override
	public final int compareTo(PropertyStore<T, G, L> secondObject) {
		// Items are ordered by label through SortableObject.NAME_ORDER, not by the name field.
		return SortableObject.NAME_ORDER.compare(getLabel(), secondObject.getLabel());
	}
	
	// To be overridden
	protected void onControllerAttached() {
		
	}
	
	protected final void storeFloat(G key, float value) {
		storeValue(key, value);
	}

	protected final void storeInt(G key, int value) {
		storeValue(key, value);
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}

	protected final void storeValue(G key, Object value) {
		// Raw write with no type check, no controller and no events, used for initial values.
		object.put(key, value);
	}
	
	protected final void storeBoolean(G key, boolean value) {
		storeValue(key, value ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public final String getComment() {
		return (String) object.get(keys.getComment());
	}
	
	@Override
	public final String getDescription() {
		return (String) object.get(keys.getDescription());
	}
	
	@Override
	public final ClearableHolder<T> getElements() {
		return holder;
	}
	
	protected final void queueListenerEvent(Consumer<L> listener) {
		listeners.forEachAsync(listener);
	}
	
	protected void onValueChanged(final G key, final Object oldValue) {
		// Captures the item and the old value for the queued call, since delivery may happen after
		// this method returns.
		final T ob = self();
		queueListenerEvent(l -> l.propertyChanged(ob, key, oldValue));
	}
	
	@Override
	public void refresh() {
		// Order on release: the holder is cleared and the controller detached before listeners get
		// released.
		holder.clear();
		setController(null);
		final T ob = self();
		listeners.forEach2(l -> l.released(ob));
	}
	
	protected final void dispatchListenerEvent(Consumer<L> listener) {
		listeners.forEach2(listener);
	}
	
	public final boolean getBoolean(G key) {
		Object b = getProperty(key);
		// Missing or non-Boolean values read as false; getFloat and getInt likewise return 0 for
		// missing or non-numeric values.
		return b instanceof Boolean ? ((Boolean) b).booleanValue() : false;
	}
	
	@Override
	public final void setId(Address3 value) {
		putValue(keys.getDefaultValue(), value);
	}
	
	protected final RailwayView getSession() {
		LayoutEditor w = getLayoutEditor();
		return w != null ? w.getDisplay() : null;
	}
	
	public final SpeedControl getSpeedControl() {
		RailwayView s = getSession();
		return s != null ? s.getDetail() : SpeedControl.DEFAULT;
	}
	
	@Override
	public final void setBoolean(G key, boolean value) {
		setProperty(key, Boolean.valueOf(value));
	}
	
	@SuppressWarnings("unchecked")
	protected final <D> D getValue2(G key, Class<D> clazz) {
		// The cast is unchecked, so a value of another class only fails where the caller uses the
		// result.
		return (D) getProperty(key);
	}
	
	@Override
	public final LayoutEditor getLayoutEditor() {
		SettingsBase<?> context = controller;
		return context == null ? null : context.getEditor();
	}
	
	public final float getFloat(G key) {
		Object value = getProperty(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0f;
	}
	
	public final int getInt(G key) {
		Object i = getProperty(key);
		return i instanceof Number ? ((Number) i).intValue() : 0;
	}
	
	protected final CancelCallback scheduleTask(final Runnable run, long delayMs) {
		final TaskScheduler n = getScheduler();
		// With a scheduler, a positive delay returns the cancel handle from schedule, while zero
		// or a negative delay posts the task and returns null.
		if (n != null) {
			if (delayMs > 0L)
				return n.schedule(run, delayMs);
			else {
				n.post(run);
				return null;
			}
		}
		// Without a scheduler, the task runs on a new daemon thread that never keeps the JVM
		// alive, and no cancel handle is returned. A delay of 0 runs at once; any other delay
		// sleeps first.
		final Thread t;
		if (delayMs == 0L)
			t = Threads.newThread("Scheduled task", run);
		else
			t = Threads.newThread("Delayed scheduled task", () -> runDelayed(delayMs, run));
		t.setDaemon(true);
		t.start();
		return null;
	}
	
	public final IC getController() {
		return controller;
	}
	
	public final ReservationManager getSettings() {
		LayoutEditor w = getLayoutEditor();
		return w != null ? w.getProvider() : null;
	}
	
	public final File getDataDirectory() {
		LayoutEditor w = getLayoutEditor();
		// Without an editor, the data directory falls back to the user's home directory.
		return w != null ? w.getStore().getFile() : PlatformInfo.getUserHomeDir();
	}
	
	@Override
	public final String getLabel() {
		return (String) object.get(keys.getName());
	}
	
	public final String getString(G key) {
		Object value = getProperty(key);
		return value instanceof String ? (String) value : null;
	}
	
	public final Scale getDisplayInfo() {
		RailwayView s = getSession();
		return s != null ? s.getColor() : Scale.DEFAULT_SCALE;
	}
	
	public final boolean hasFeature(TrainControlOption control) {
		RailwayView s = getSession();
		return s != null && s.getSignals().contains(control);
	}
	
	@Override
	public final void setInt(G key, int value) {
		setProperty(key, Integer.valueOf(value));
	}
	
	public final boolean isAllowed(ControlOption option) {
		RailwayView s = getSession();
		return s != null && s.getStates().contains(option);
	}
	
	public final boolean hasController() {
		return controller != null;
	}
	
	@Override
	public final void addListener(L listener) {
		listeners.add(listener);
	}
	
	public final boolean isPowered() {
		LayoutEditor w = getLayoutEditor();
		// The layout's pause flag (isPaused) is the only power state the editor holds.
		return w != null && !w.isPaused();
	}
	
	public final boolean isLocked2() {
		LayoutEditor w = getLayoutEditor();
		// With an editor present this is the inverse of isPowered; without one, both return false.
		return w != null && w.isPaused();
	}
	
	@Override
	public String toString() {
		String i = getLabel();
		String desc = getDescription();
		// Capacity is only a sizing hint. For example, label "Main" with description "north"
		// yields "Main / north", and an empty description yields just "Main".
		StringBuilder sb = new StringBuilder(i.length() + 10 + desc.length()).append(i);
		if (desc.length() > 0)
			sb.append(" / ").append(desc);
		return sb.toString();
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final void removeListener(L listener) {
		listeners.remove(listener);
	}
}
