/*
 * Keeps the registry of Signal3 feedbacks in step with one FeedbackModuleManager per accessory,
 * which a ControlTracker creates and tracks for ControlType.FEEDBACKS. Registry changes (add,
 * remove, addAll, clear) do their bookkeeping under the object lock. They then hand feedbacks to
 * the matching module manager and notify listeners, plus the info server when it has connections,
 * outside the lock. State changes arriving through the SignalListener callbacks go to the client
 * session dispatcher when a session exists, and otherwise are applied locally by the matching set
 * or apply method. A cached LaneOccupancy is built lazily and dropped whenever the set of
 * feedbacks or a feedback's type changes.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.FeedbackListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.AddressChain;
import app.layout.model2.ControlType;
import app.layout.model2.CurrentValue;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.ItemSource;
import app.layout.model2.LaneOccupancy;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;
import app.station.Accessory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Left abstract: getScheduler and createFeedback are supplied by subclasses, such as
 * SchedulerFeedbackManager in this package.
 */
public abstract class FeedbackManager extends AbstractItemRegistry<Signal3, FeedbackProperty, FeedbackListener>
		implements SignalListener {

	private static final Logger LOG = Logger.getLogger(FeedbackManager.class.getName());

	/**
	 * Module managers keyed by accessory; any change to this set calls onItemsChanged, which fires
	 * moduleControlsChanged to listeners.
	 */
	private final ControlTracker<Signal3, FeedbackModuleManager> feedbacks;

	/**
	 * Lazily built occupancy view of all feedbacks, where null means it must be rebuilt; it is
	 * read and cleared only inside synchronized methods.
	 */
	private LaneOccupancy settings;

	protected FeedbackManager(ComponentProvider provider) {
		super(provider, 256);
		feedbacks = new ControlTracker<Signal3, FeedbackModuleManager>(ControlType.FEEDBACKS, this) {

			@Override
			protected void onItemsChanged() {
				fireModuleControlsChanged();
			}

			@Override
			protected FeedbackModuleManager createItem(Accessory accessory) {
				// Each module manager gets this registry as its SignalListener, which it uses for
				// name lookups, the active check and creating modules.
				return new FeedbackModuleManager(FeedbackManager.this, accessory);
			}

		};
	}

	private void sendFeedbacksChanged(FeedbackListener listener) {
		listener.feedbacksChanged(this);
	}

	private void sendModuleControlsChanged(FeedbackListener listener) {
		listener.moduleControlsChanged(this);
	}

	private void sendFeedbackWired(Signal3 feedback, FeedbackListener listener) {
		listener.feedbackWiredChanged(this, feedback);
	}

	/**
	 * Empties both the feedback registry and the tracker's module managers; callers run it under
	 * the lock together with clearSettings.
	 */
	private void resetFeedbacks() {
		clearAll();
		feedbacks.clearItems();
	}

	private synchronized void clearSettings() {
		settings = null;
	}

	private void sendDefinitionChanged(Signal3 feedback, FeedbackProperty key, Object value,
			FeedbackListener listener) {
		listener.definitionChanged(this, feedback, key, value);
	}

	private void sendFeedbackAdded(Signal3 feedback, FeedbackListener listener) {
		listener.feedbackAdded(this, feedback);
	}

	private void sendFeedbackRemoved(Signal3 feedback, FeedbackListener listener) {
		listener.feedbackRemoved(this, feedback);
	}

	/**
	 * Replaces the whole set of feedbacks with newFeedbacks and returns those that addInternal
	 * refused; old feedbacks lose this listener first, so later callbacks from them no longer
	 * reach the registry.
	 */
	@Override
	public final ImmutableList<Signal3> addAll(Collection<Signal3> newFeedbacks) {
		List<Signal3> skipped = null;
		ImmutableList<Signal3> oldItems;
		Collection<FeedbackModuleManager> feedbackUnits;
		ImmutableList<Signal3> backup;
		synchronized (this) {
			// Taken before the reset, so the old feedbacks can still be detached and later
			// released.
			oldItems = getSnapshot();
			for (Signal3 f : oldItems)
				f.setSignalListener(null);
			resetFeedbacks();
			clearSettings();
			for (Signal3 feedback : newFeedbacks) {
				if (addInternal(feedback))
					feedback.setSignalListener(this);
				else {
					if (skipped == null)
						skipped = Builders.createBuilder();
					skipped.add(feedback);
				}
			}
			// backup holds the old feedbacks as filtered by filterRegistered; they are released
			// only after the lock is dropped.
			backup = filterRegistered(oldItems);
			// Reused to hold the new snapshot, from which each module manager rebuilds its
			// modules.
			oldItems = getSnapshot();
			feedbackUnits = getFeedbackUnits();
		}
		// module managers and listeners are notified outside the lock
		for (FeedbackModuleManager unit : feedbackUnits)
			unit.addAll(oldItems);
		// Refused feedbacks and the filtered old ones are released before the single bulk change
		// event.
		if (skipped != null)
			releaseAll(skipped);
		releaseAll(backup);
		fireFeedbacksChanged();
		return ImmutableList.copyOf(skipped);
	}

	/**
	 * Looks up or creates the module at address in the accessory's module manager and sets
	 * runLength bits from selectedOutput. It returns that module, and echoes the raw values to
	 * info clients, only when findUnitAt reports a change. It returns null for an accessory
	 * without a module manager.
	 */
	@Override
	public final FeedbackUnitBase findUnit(Accessory accessory, int address, int selectedOutput, int runLength) {
		FeedbackModuleManager units = getFeedbackModule(accessory);
		if (units != null) {
			FeedbackModule unit = units.findUnitAt(address, selectedOutput, runLength);
			if (unit != null) {
				InfoServer server = getInfoServer();
				if (server != null && server.hasConnections())
					server.getResponder().sendFeedbacks(accessory, address, selectedOutput, runLength);
				return unit;
			}
		}
		return null;
	}

	/**
	 * Applies the state locally and then broadcasts it; unlike the onSignal callbacks, it never
	 * routes through a client session.
	 */
	@Override
	public final void setFeedbackOwner(Signal3 feedback, TimedValue tick) {
		feedback.applyFeedbackState(tick);
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendFeedbackBool(feedback, EventType.FEEDBACK_ON_CHANGED, tick, null);
	}

	/**
	 * Removes by name, so another object with the same name is removed too; the result is true
	 * only when the removed object is the one passed in, while events are still sent with the
	 * argument.
	 */
	@Override
	public final boolean remove(Signal3 feedback) {
		Signal3 old;
		FeedbackModuleManager manager;
		synchronized (this) {
			old = removeByName(feedback.getName());
			if (old != null) {
				manager = getFeedbackModuleOf(feedback);
				clearSettings();
			} else
				manager = null;
		}
		if (old != null) {
			// The removed object is refreshed first, then its module manager detaches it using its
			// address chain.
			old.refresh();
			if (manager != null)
				manager.removeListener(old);
			fireFeedbackRemoved(feedback);
		}
		return old == feedback;
	}

	@Override
	public final void setFeedbackCurrent(Signal3 feedback, CurrentValue value) {
		feedback.setOutput(value);
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendFeedbackItem(feedback, EventType.FEEDBACK_CURRENT_CHANGED, value);
	}

	/**
	 * Sets one bit, with the module manager splitting address into page and offset; on a change,
	 * the broadcast carries the module's type and bit state rather than the caller's address.
	 */
	@Override
	public final FeedbackUnitBase findUnitAt(Accessory accessory, int address, boolean toggle) {
		FeedbackModuleManager units = getFeedbackModule(accessory);
		if (units != null) {
			FeedbackModule unit = units.findUnitByIndex(address, toggle);
			if (unit != null) {
				InfoServer server = getInfoServer();
				if (server != null && server.hasConnections())
					server.getResponder().sendFeedbacks(accessory, unit.getModuleType(), unit.getBits(), 0xffff);
				return unit;
			}
		}
		return null;
	}

	@Override
	public final void setFeedbackInfo(Signal3 feedback, VehicleState state) {
		feedback.setDetector(state);
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendFeedbackData(feedback, EventType.FEEDBACK_INFO_CHANGED, state);
	}

	/**
	 * In a client session the change is only sent to the server through the dispatcher and is not
	 * applied here; without a session it is applied and broadcast locally.
	 */
	@Override
	public final void onSignalPart(Signal3 feedback, VehicleState state) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendFeedbackData(feedback, EventType.SET_FEEDBACK_INFO, state);
		else
			setFeedbackInfo(feedback, state);
	}

	@Override
	public final void setFeedbackSelected(Signal3 feedback, TimedValue tick) {
		feedback.applySelected(tick);
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendFeedbackBool(feedback, EventType.FEEDBACK_SELECTED_CHANGED, tick, null);
	}

	@Override
	public final void onSignalState(Signal3 feedback, CurrentValue value) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendFeedbackItem(feedback, EventType.SET_FEEDBACK_CURRENT, value);
		else
			setFeedbackCurrent(feedback, value);
	}

	@Override
	protected final Category getItemType() {
		return Category.FEEDBACK;
	}

	/**
	 * After requestAspect, a blocked feedback makes its module manager refresh that feedback's bit
	 * through updateBit; an unblocked one leaves its module alone.
	 */
	@Override
	public final void setFeedbackState(Signal3 feedback, TimedValue tick, boolean occupied) {
		feedback.requestAspect(tick, occupied);
		if (feedback.isBlocked()) {
			FeedbackModuleManager manager = getFeedbackModuleOf(feedback);
			if (manager != null)
				manager.removeFeedbackFrom(feedback);
		}
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendFeedbackBool(feedback, EventType.FEEDBACK_STATE_CHANGED, tick, occupied);
	}

	/**
	 * Uses the same lock-then-notify order as addAll, but each module manager is cleared instead
	 * of refilled, and no per-feedback removed events are sent.
	 */
	@Override
	public final void clear() {
		ImmutableList<Signal3> backup;
		Collection<FeedbackModuleManager> feedbackUnits;
		synchronized (this) {
			backup = getSnapshot();
			resetFeedbacks();
			clearSettings();
			feedbackUnits = getFeedbackUnits();
		}
		for (FeedbackModuleManager unit : feedbackUnits)
			unit.clear();
		releaseAll(backup);
		fireFeedbacksChanged();
	}

	/**
	 * Detaches the module tracker before the base close; open works in reverse order, attaching
	 * after the base open.
	 */
	@Override
	public void close() {
		feedbacks.detach();
		super.close();
	}

	/**
	 * Returns a snapshot of the feedback module managers.
	 * 
	 * @return a shared snapshot
	 */

	public final ImmutableList<FeedbackModuleManager> getFeedbackUnits() {
		return feedbacks.getItems();
	}

	@Override
	public final void open() {
		super.open();
		feedbacks.attach();
	}

	@Override
	public final void setSignalFlag(Signal3 feedback, boolean powered) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendBoolProperty(getItemType(), feedback.getName(), EventType.SET_FEEDBACK_WIRED, powered);
		else
			applyFeedbackWired(feedback, powered);
	}

	/**
	 * Adds the feedback and sets this as its listener and resolves the module manager under the
	 * lock; attaching the feedback to its module and firing the added event happen after the lock
	 * is released.
	 */
	@Override
	public final boolean add(Signal3 feedback) {
		boolean changed;
		FeedbackModuleManager manager;
		synchronized (this) {
			changed = addInternal(feedback);
			if (changed) {
				feedback.setSignalListener(this);
				manager = getFeedbackModuleOf(feedback);
				clearSettings();
			} else
				manager = null;
		}
		if (changed) {
			if (manager != null)
				manager.addListener(feedback);
			fireFeedbackAdded(feedback);
		} else
			fireFeedbackRemoved(feedback);
		return changed;
	}

	/**
	 * Hook with no action here; SchedulerFeedbackManager overrides it to re-read the module bits
	 * of a newly wired feedback.
	 */
	protected void onFeedbackWired(Signal3 feedback) {
	}

	/**
	 * The onFeedbackWired hook runs only when powered is true. The broadcast always happens.
	 * Listeners fire only if applyWired reported a change.
	 */
	@Override
	public final void applyFeedbackWired(Signal3 feedback, boolean powered) {
		boolean modified = feedback.applyWired(powered);
		if (powered)
			onFeedbackWired(feedback);
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendBoolProperty(getItemType(), feedback.getName(), EventType.FEEDBACK_WIRED_CHANGED, powered);
		if (modified)
			fireFeedbackWired(feedback);
	}

	/**
	 * chain is the address chain being replaced: FeedbackModuleManager.setFeedbackPosition uses it
	 * to find the old module, and the feedback's current chain to find the new one.
	 */
	@Override
	public final void attachSignal(AddressChain chain, Signal3 feedback) {
		FeedbackModuleManager manager = getFeedbackModuleOf(feedback);
		if (manager != null)
			manager.setFeedbackPosition(chain, feedback);
	}

	/**
	 * Only a TYPE change invalidates the cached occupancy, since other keys do not affect it;
	 * every change still reaches listeners.
	 */
	@Override
	protected final void onDefinitionChanged(Signal3 feedback, FeedbackProperty key, Object value) {
		if (key == FeedbackProperty.TYPE)
			clearSettings();
		forEachListener(listener -> sendDefinitionChanged(feedback, key, value, listener));
		LOG.finer("Feedback definition changed.");
	}

	@Override
	public final void detachSignal(Accessory previous, Signal3 feedback) {
		feedbacks.updateOwnership(previous, feedback);
	}

	/**
	 * Membership events use notifyListeners, while definition and wired changes use
	 * forEachListener; info clients get the full item on add but only the name on remove.
	 */
	protected final void fireFeedbackAdded(Signal3 feedback) {
		notifyListeners(listener -> sendFeedbackAdded(feedback, listener));
		LOG.finer("Feedback added.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendItem(getItemType(), feedback.getName(), EventType.ADD, feedback);
	}

	@Override
	public final FeedbackModuleManager getFeedbackModule(Accessory accessory) {
		return feedbacks.findItem(accessory);
	}

	protected final void fireFeedbackRemoved(Signal3 feedback) {
		notifyListeners(listener -> sendFeedbackRemoved(feedback, listener));
		LOG.finer("Feedback removed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendNameOnly(getItemType(), feedback.getName(), EventType.REMOVE);
	}

	protected final void fireFeedbacksChanged() {
		notifyListeners(listener -> sendFeedbacksChanged(listener));
		LOG.finer("Feedbacks changed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendSetAll(getItemType(), this);
	}

	/**
	 * Rebuilt from getItems2 on the first call after any invalidation and then reused; being
	 * synchronized, it can't interleave with clearSettings.
	 */
	@Override
	public final synchronized LaneOccupancy getSettings2() {
		if (settings == null)
			settings = LaneOccupancy.fromSensors(getItems2());
		return settings;
	}

	protected final void fireModuleControlsChanged() {
		notifyListeners(listener -> sendModuleControlsChanged(listener));
		LOG.finer("Module controls changed.");
	}

	protected final void fireFeedbackWired(Signal3 feedback) {
		forEachListener(listener -> sendFeedbackWired(feedback, listener));
		LOG.finer("Feedback wired changed.");
	}

	@Override
	public final String toString() {
		return "Feedbacks";
	}

	@Override
	public final void onSignalAspect(Signal3 feedback, TimedValue tick) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendFeedbackBool(feedback, EventType.SET_FEEDBACK_STATE, tick, null);
		else
			setFeedbackState(feedback, tick, false);
	}

	/**
	 * Returns null when the feedback's accessory has no tracked module manager; every caller in
	 * this class checks for that.
	 */
	protected final FeedbackModuleManager getFeedbackModuleOf(Signal3 feedback) {
		return getFeedbackModule(feedback.getAccessory());
	}

}
