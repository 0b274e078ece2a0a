/*
 * Keeps two related states for a feedback item: the selected aspect that callers request, returned
 * by getAspect, and the feedback state reported back, returned by getRequestedAspect. The feedback
 * state is the selection passed through invertIfNeeded, and a timed request can delay it through
 * the scheduler. Both states, the pending task and the wired flag are guarded by the object lock.
 * The detector and output values sit in atomic references. Public setters follow one pattern: with
 * no controller the value is applied directly, otherwise the controller is called only when the
 * value differs from the current one. Listener events go out through the base class, posted to the
 * scheduler or the EventExecutor.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.Comparisons;
import app.event.listener.Listener;
import app.layout.model2.AddressChain;
import app.layout.model2.CancelCallback;
import app.layout.model2.ControlType;
import app.layout.model2.CurrentValue;
import app.layout.model2.Delay;
import app.layout.model2.EventExecutor;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.FeedbackMode3;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.FeedbackType;
import app.layout.model2.ItemIndexes;
import app.layout.model2.Signal3;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleState;
import app.station.Accessory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of a feedback item.
 */
public abstract class AbstractFeedback extends BasePanelDevice<Signal3, FeedbackProperty, Listener, SignalListener>
		implements Signal3 {

	private static final Logger logger = Logger.getLogger(AbstractFeedback.class.getName());

	/**
	 * The initial value.
	 */
	private static final TimedValue INITIAL_VALUE = TimedValue.FALSE;

	/**
	 * The scheduled task to confirm the status change.
	 */
	private CancelCallback pendingTask;
	/**
	 * Detector value, swapped with getAndSet in setDetector so the previous value can be compared
	 * and reported without taking the object lock.
	 */
	private final AtomicReference<VehicleState> infoRef;

	/**
	 * The output state.
	 */
	private final AtomicReference<CurrentValue> stateRef;

	/**
	 * Guarded by the object lock: applyWired changes it inside a synchronized block and isBlocked
	 * reads it synchronized; a new item starts wired.
	 */
	private boolean wired;

	/**
	 * The selected state.
	 */
	private TimedValue selectedState;

	/**
	 * The feedback state to be returned.
	 */
	private TimedValue feedbackState;

	/**
	 * Instantiates a new abstract feedback.
	 *
	 * @param name
	 *            the feedback name
	 * @param label
	 *            the feedback label
	 * @param status
	 *            the feedback type
	 */
	public AbstractFeedback(String name, String label, FeedbackType status) {
		super(name, label, FeedbackProperty.primaryProperties);
		storeValue(FeedbackProperty.OPTIONS, Signal3.ADAPTER);
		storeValue(FeedbackProperty.ADDRESS, AddressChain.EMPTY);
		storeValue(FeedbackProperty.INPUT_DEVICE, FeedbackInputType.DEFAULT);
		storeValue(FeedbackProperty.TYPE, status);
		storeFloat(FeedbackProperty.LENGTH, 0f);
		storeValue(FeedbackProperty.DELAY, Delay.MISSING_DELAY);
		infoRef = new AtomicReference<>(VehicleState.getInstance());
		stateRef = new AtomicReference<>(CurrentValue.NAN_OFF);
		wired = true;
		selectedState = INITIAL_VALUE;
		// TYPE is stored above because invertIfNeeded may read the type's bit mask; this keeps the
		// feedback state consistent with the inversion rule from construction on.
		feedbackState = invertIfNeeded(selectedState);
	}

	/**
	 * Cancels the pending task if any.
	 */
	private void cancelPendingTask() {
		// Copying to a local, resolving it and then clearing the field makes a second call do
		// nothing; both callers, requestAspect and applyFeedbackState, already hold the object
		// lock.
		CancelCallback event = pendingTask;
		if (event != null) {
			event.resolve(true);
			pendingTask = null;
		}
	}

	/**
	 * Updates the state when the inverted option changes
	 * 
	 * @param inverted
	 *            the new inverted mode
	 */
	private synchronized void updateInverted(boolean inverted) {
		// Uses the new option value passed in rather than re-reading the options, and goes through
		// applyFeedbackState, so any pending delayed change is dropped and listeners hear the
		// recomputed state only if it differs.
		applyFeedbackState(inverted ? selectedState.xor(getStatus().getBitMask()) : selectedState);
	}

	/**
	 * Changes the feedback state, immediately or through the scheduler if a delay applies.
	 *
	 * @param value
	 *            the value to set
	 * @return the state set in case of immediate execution, {@code null} if scheduled
	 */
	private TimedValue applyOrDefer(TimedValue value) {
		// Zero means no delay; getDelay also returns zero when the own delay is undefined and
		// there is no station.
		int delay = getDelay(value);
		if (delay == 0) {
			return setFeedbackState(value);
		}
		TaskScheduler executor = getScheduler();
		// Without a scheduler nothing can be deferred, so the change is applied at once and
		// requestAspect posts the event.
		if (executor == null) {
			return setFeedbackState(value);
		}
		// The task later runs through updateFeedbackState, which takes the lock again, skips an
		// unchanged value and notifies by itself; returning null tells requestAspect not to post a
		// second event.
		pendingTask = executor.schedule(() -> applyState(value), delay);
		return null;
	}

	/**
	 * Runs a task on the scheduler, or on the event executor if there is no scheduler.
	 *
	 * @param executor
	 *            the scheduler, may be {@code null}
	 * @param task
	 *            the task to run
	 */
	private void runOn(TaskScheduler executor, Runnable task) {
		// Listener events are posted to the item's scheduler when it has one, otherwise to the
		// shared EventExecutor.
		if (executor != null) {
			executor.post(task);
		} else {
			EventExecutor.post(task);
		}
	}

	/**
	 * Returns the delay for a feedback value, falling back to the station's feedback delay when the own delay is
	 * undefined.
	 *
	 * @param value
	 *            the feedback value
	 * @return the delay
	 */
	private int getDelay(TimedValue value) {
		// The delay holds separate values for zero and non-zero feedback, selected by this flag;
		// -1 marks the own value as undefined, so own -1 with a station delay of 500 for that flag
		// yields 500, and own -1 with no station yields 0.
		boolean flag = value.isNonZero();
		int delay = getPrimary().get(flag);
		if (delay == -1) {
			Accessory station = getInterface();
			delay = station == null ? 0 : station.getFeedbackDelay().get(flag);
		}
		return delay;
	}

	/**
	 * Updates the feedback value.
	 *
	 * @param value
	 *            the updated feedback state
	 */
	private void applyState(TimedValue value) {
		updateFeedbackState(value);
	}

	private void notifyFeedbackChanged(TimedValue requested, Listener listener) {
		listener.onFeedbackChanged(this, requested);
	}

	/**
	 * Notifies the listeners of a changed feedback state.
	 */
	private void postFeedbackChanged(TimedValue newState) {
		dispatchListenerEvent(listener -> notifyFeedbackChanged(newState, listener));
	}

	private void notifySelected(TimedValue requested, Listener listener) {
		listener.onSelected(this, requested);
	}

	/**
	 * Notifies the listeners of a selected state.
	 */
	private void postSelected(TimedValue requested) {
		dispatchListenerEvent(listener -> notifySelected(requested, listener));
	}

	private void notifyCurrent(CurrentValue current, Listener listener) {
		listener.onCurrentChanged(this, current);
	}

	private void notifyInfo(VehicleState info, Listener listener) {
		listener.onInfoChanged(this, info);
	}

	private void notifyWired(Listener listener) {
		listener.onWiredChanged(this);
	}

	/**
	 * Stores the state without notifying; each caller decides whether to post an event.
	 */
	private TimedValue setFeedbackState(TimedValue newState) {
		feedbackState = newState;
		return newState;
	}

	@Override
	public final ControlType getCategory() {
		return ControlType.FEEDBACKS;
	}

	@Override
	public final void setAddress(AddressChain value) {
		putValue(FeedbackProperty.ADDRESS, value);
	}

	@Override
	public final void setDelay(Delay value) {
		putValue(FeedbackProperty.DELAY, value);
	}

	@Override
	public final void setSecondaryRoute(TimedValue value) {
		// Without a controller the selection is applied directly and untimed; with one, the value
		// is forwarded only when it differs from the current selection.
		SignalListener listener = getController();
		if (listener == null) {
			requestAspect(value, false);
		} else if (!getAspect().sameValue(value)) {
			listener.onSignalAspect(this, value);
		}
	}

	final synchronized boolean updateFeedbackState(TimedValue newState) {
		// An unchanged value, or an interrupted calling thread, leaves the state as it is and
		// returns false with no event.
		if (feedbackState.sameValue(newState) || Thread.currentThread().isInterrupted()) {
			return false;
		}
		feedbackState = newState;
		TaskScheduler executor = getScheduler();
		// The runnable captures newState here, so listeners receive this value even if the field
		// changes again before the event runs.
		runOn(executor, feedbackRunnable(newState));
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Feedback on changed: " + getName() + " -> " + newState);
		}
		return true;
	}

	@Override
	public final void setOutput(CurrentValue current) {
		// getAndSet yields the old value atomically, so only a real change fires an event, and
		// listeners receive the previous value, not the new one.
		CurrentValue oldValue = stateRef.getAndSet(current);
		if (!Comparisons.equalObjects(oldValue, current)) {
			fireCurrentChanged(oldValue);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Feedback current changed: " + getName() + " -> " + current);
			}
		}
	}

	@Override
	public final CurrentValue getOutput() {
		return stateRef.get();
	}

	@Override
	public void setLamp(VehicleState current) {
		// Same routing as setSecondaryRoute: apply locally without a controller, otherwise forward
		// only a value that differs from the current detector.
		SignalListener listener = getController();
		if (listener == null) {
			setDetector(current);
		} else {
			if (!Comparisons.equalObjects(getDetector(), current)) {
				listener.onSignalPart(this, current);
			}
		}
	}

	@Override
	public final FeedbackInputType getLamp() {
		return getValue2(FeedbackProperty.INPUT_DEVICE, FeedbackInputType.class);

	}

	/**
	 * Returns the runnable that notifies the listeners of a changed feedback state.
	 *
	 * @param newState
	 *            the feedback state
	 * @return the runnable
	 */
	public final Runnable feedbackRunnable(TimedValue newState) {
		return () -> postFeedbackChanged(newState);
	}

	/**
	 * Returns the runnable that notifies the listeners of a selected state.
	 *
	 * @param value
	 *            the selected state
	 * @return the runnable
	 */
	public final Runnable selectedRunnable(TimedValue value) {
		return () -> postSelected(value);
	}

	/**
	 * Fires the output current change event.
	 *
	 * @param current
	 *            the previous value
	 */
	protected final void fireCurrentChanged(CurrentValue current) {
		queueListenerEvent(listener -> notifyCurrent(current, listener));
	}

	@Override
	protected void onValueChanged(FeedbackProperty property, Object oldValue) {
		// Runs after the property was stored; the controller receives the old address or the old
		// interface together with this item.
		switch (property) {
		case ADDRESS:
			SignalListener listener = getController();
			if (listener != null) {
				listener.attachSignal((AddressChain) oldValue, this);
			}
			break;

		case INTERFACE:
			listener = getController();
			if (listener != null) {
				listener.detachSignal((Accessory) oldValue, this);
			}
			break;

		case OPTIONS:
			@SuppressWarnings("unchecked")
			BitEnumSet<FeedbackMode3> set = (BitEnumSet<FeedbackMode3>) oldValue;
			BitEnumSet<FeedbackMode3> options = getItems();
			FeedbackMode3 mode = FeedbackMode3.INVERTED;
			boolean inverted = options.containsBit(mode);
			// Only a toggle of the INVERTED bit between the old and new option sets recomputes the
			// feedback state; other option changes leave it alone.
			if (inverted != set.containsBit(mode)) {
				updateInverted(inverted);
			}
			break;

		default:
			break;
		}
		// Called for every property, after the case-specific handling above.
		super.onValueChanged2(property, oldValue);
	}

	@Override
	public final void setOn(boolean wired) {
		SignalListener listener = getController();
		if (listener == null) {
			// The forwarding check compares against isBlocked, which returns the wired flag.
			applyWired(wired);
		} else if (isBlocked() != wired) {
			listener.setSignalFlag(this, wired);
		}
	}

	/**
	 * Fires the info change event.
	 */
	protected final void fireInfoChanged(VehicleState oldInfo) {
		queueListenerEvent(listener -> notifyInfo(oldInfo, listener));
	}

	@Override
	public final void setLampState(FeedbackInputType value) {
		putValue(FeedbackProperty.INPUT_DEVICE, value);
	}

	@Override
	public synchronized final boolean requestAspect(TimedValue value, boolean timed) {
		// Repeating the current selection returns false before anything else, so it does not
		// cancel a pending delayed change.
		if (selectedState.sameValue(value)) {
			return false;
		}
		selectedState = value;
		// A new selection overrides any delayed feedback change scheduled for an earlier one.
		cancelPendingTask();
		TaskScheduler executor = getScheduler();
		runOn(executor, selectedRunnable(value));
		TimedValue invertedState = invertIfNeeded(value);
		// The feedback target is the selection after inversion; if feedback already equals it,
		// only the selected event is sent.
		if (!feedbackState.sameValue(invertedState)) {
			// Timed requests may be deferred by the configured delay; untimed ones set the state
			// at once.
			TimedValue newState = timed ? applyOrDefer(invertedState) : setFeedbackState(invertedState);
			// null means a task was scheduled, and that task will notify on its own.
			if (newState != null) {
				runOn(executor, feedbackRunnable(newState));
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Feedback state changed: " + getName() + " -> " + value + "/" + newState);
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Feedback state changed: " + getName() + " -> " + value);
			}
		}
		return true;

	}

	/**
	 * Fires the wired state change event.
	 */
	protected final void fireWiredChanged() {
		queueListenerEvent(listener -> notifyWired(listener));
	}

	@Override
	public boolean hasFlag(ValueEnum flag) {
		return TrainChecks.canAccess(this, flag);
	}

	public final TimedValue invertIfNeeded(TimedValue value) {
		return hasFlag(FeedbackMode3.INVERTED) ? value.xor(getStatus().getBitMask()) : value;
	}

	@Override
	public int getIndex() {
		return ItemIndexes.indexOf(this);
	}

	@Override
	public final Delay getPrimary() {
		return getValue2(FeedbackProperty.DELAY, Delay.class);

	}

	@Override
	public final void setDetector(VehicleState value) {
		VehicleState oldValue = infoRef.getAndSet(value);
		if (!Comparisons.equalObjects(oldValue, value)) {
			fireInfoChanged(oldValue);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Feedback info changed: " + getName() + " -> " + value);
			}
		}
	}

	@Override
	public final FeedbackType getStatus() {
		return getValue2(FeedbackProperty.TYPE, FeedbackType.class);

	}

	@Override
	public final synchronized TimedValue getAspect() {
		return selectedState;
	}

	@Override
	public final boolean applyWired(boolean wired) {
		boolean changed;
		// Only the compare-and-set is locked; the event and the log run after the lock is
		// released.
		synchronized (this) {
			if (this.wired != wired) {
				this.wired = wired;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			fireWiredChanged();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Feedback wired changed: " + getName() + " -> " + wired);
			}
		}
		return changed;
	}

	@Override
	public final synchronized boolean applySelected(TimedValue newState) {
		// Unlike requestAspect, this changes only the selected state: the feedback state and any
		// pending delayed change are left untouched.
		if (selectedState.sameValue(newState)) {
			return false;
		}
		selectedState = newState;
		TaskScheduler executor = getScheduler();
		runOn(executor, selectedRunnable(newState));
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Feedback selected changed: " + getName() + " -> " + newState.getValue());
		}
		return true;

	}

	@Override
	public final synchronized boolean applyFeedbackState(TimedValue value) {
		// Dropping the pending delayed change first keeps it from later overwriting the value
		// applied here.
		cancelPendingTask();
		return updateFeedbackState(value);
	}

	@Override
	public final float getSpeed() {
		return getFloat(FeedbackProperty.LENGTH);
	}

	@Override
	public final synchronized boolean isBlocked() {
		return wired;
	}

	@Override
	public final void setSpeed(float value) {
		putFloat(FeedbackProperty.LENGTH, value);
	}

	@Override
	public final synchronized TimedValue getRequestedAspect() {
		return feedbackState;
	}

	@Override
	public final VehicleState getDetector() {
		return infoRef.get();
	}

	@Override
	public final AddressChain getAddress() {
		return getValue2(FeedbackProperty.ADDRESS, AddressChain.class);

	}

	@Override
	public String toString() {
		String name = getName();
		String label = getDescription();
		// The capacity covers name, label and separators, and the address text may grow the
		// builder; name "F1" with an empty label gives the address, " : F1", and no " / " part.
		StringBuilder sbld = new StringBuilder(10 + name.length() + label.length());
		sbld.append(getAddress());
		sbld.append(" : ");
		sbld.append(name);
		if (label.length() > 0) {
			sbld.append(" / ");
			sbld.append(label);
		}
		return sbld.toString();
	}

	@Override
	public final BitEnumSet<FeedbackMode3> getItems() {
		return getValue2(FeedbackProperty.OPTIONS, BitEnumSet.class);

	}

	@Override
	public final boolean isLocked() {
		// Locked follows the reported feedback state, not the selected one.
		return getRequestedAspect().isNonZero();
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.FEEDBACK;
	}

	@Override
	public void setSignalListener(SignalListener listener) {
		super.setController(listener);
	}

	@Override
	public final void setOptions(BitEnumSet<FeedbackMode3> value) {
		putValue(FeedbackProperty.OPTIONS, value);
	}

	@Override
	public final void setMode(CurrentValue current) {
		SignalListener listener = getController();
		if (listener == null) {
			setOutput(current);
		} else {
			// Same routing as setLamp, comparing against the current output.
			if (!Comparisons.equalObjects(getOutput(), current)) {
				listener.onSignalState(this, current);
			}
		}
	}
}
