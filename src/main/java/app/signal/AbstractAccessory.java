/*
 * Tracks an accessory's current state, its target state and its option state in atomic references,
 * and stores its configuration (switch time, state delay, output device, protocol, address chain)
 * as decoder properties in the base class. State requests go straight to local updates when no
 * controller is set, and otherwise go to the controller, which decides when and how to apply them.
 * Option state changes go through requestDirectionChange and compareAndSetDirection, and the loops
 * in toggleState, insertNode and release retry those calls with a fresh read. Every change that
 * takes effect is reported to listeners as a queued event. A counter of applyState calls, cleared
 * by reset or an interface change, decides what contains accepts.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.EngineListenerBase;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Configuration2;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ModelUtils;
import app.layout.model2.ObjectType;
import app.layout.model2.SignalFactory;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import loco.protocol.SelectableProtocol;
import app.station.Accessory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base accessory keeping current state, target state and option state.
 */
public abstract class AbstractAccessory extends BasePanelDevice<Block, DecoderProperty, EngineListenerBase, RailEventListener> implements Block {

	private static final Logger LOGGER = Logger.getLogger(AbstractAccessory.class.getName());

	/**
	 * Append the number of an address followed by 'g' or 'r' for its state.
	 */
	protected static void appendStateChar(final StringBuilder out, final Address4 dir) {
		// The number always comes first; a state that is neither green nor red adds no letter. For
		// example, address 12 in green gives "12g".
		out.append(dir.getNumber());
		final AccessoryState3 state = dir.getDirection();
		if (state.isGreen()) {
			out.append('g');
		} else if (state.isRed()) {
			out.append('r');
		}
	}

	/**
	 * Append all addresses of a chain, separated by commas.
	 */
	protected static void appendAddresses(final StringBuilder out, Address head) {
		// Walks the chain through getTail and puts a separator only between entries, so a chain of
		// 3 green and 4 red gives "3g, 4r". A null head appends nothing.
		while (head != null) {
			appendStateChar(out, head.getHead());
			head = head.getTail();
			if (head != null) {
				out.append(", ");
			}
		}
	}

	/**
	 * Counts applyState calls since the last reset; zero makes contains accept any state.
	 */
	private final AtomicInteger changeCount;
	/**
	 * Set by applyState and changeCurrentState, and read by getHead.
	 */
	private final AtomicReference<ObjectType> currentState;
	/**
	 * Set by applyTargetState and applyState, and read by getTail and contains.
	 */
	private final AtomicReference<ObjectType> targetState;
	/**
	 * Written only in compareAndSetDirection, so all option changes report their previous value
	 * from one place.
	 */
	private final AtomicReference<AddressOptions> stateKind;

	/**
	 * Create accessory with initial state and output device.
	 *
	 * @param name
	 *            Name of accessory
	 * @param type
	 *            Type of accessory
	 * @param initialState
	 *            Initial state
	 * @param device
	 *            Output device
	 */
	protected AbstractAccessory(final String name, final String type, final ObjectType initialState,
	                            final AccessoryOutputType device) {
		// SWITCH_TIME starts at -1 and STATE_DELAY at 0. The initial state is stored as
		// INITIAL_STATE and also seeds both the current and the target state, so the two agree
		// until the first change.
		super(name, type, DecoderProperty.PRIMARY_KEYS);
		storeValue(DecoderProperty.OPTIONS, Block.NODE_KIND);
		storeInt(DecoderProperty.SWITCH_TIME, -1);
		storeInt(DecoderProperty.STATE_DELAY, 0);
		storeValue(DecoderProperty.OUTPUT_DEVICE, device);
		storeValue(DecoderProperty.PROTOCOL, SelectableProtocol.DEFAULT);
		storeValue(DecoderProperty.CONFIGURATION, Configuration2.EMPTY);
		storeValue(DecoderProperty.INITIAL_STATE, initialState);
		changeCount = new AtomicInteger();
		currentState = new AtomicReference<>(initialState);
		targetState = new AtomicReference<>(initialState);
		stateKind = new AtomicReference<>(AddressOptions.DEFAULT);
	}

	/**
	 * Each helper forwards one event to one listener; queueListenerEvent supplies each listener in
	 * turn.
	 */
	private void notifyPosition(final int min, final int max, final EngineListenerBase id) {
		id.onRangeChanged(this, min, max);
	}

	private void notifyStateValue(final AddressOptions prev, final EngineListenerBase id) {
		id.onOptionsChanged(this, prev);
	}

	private void notifyStateOnly(final EngineListenerBase id) {
		id.onStateChanged(this);
	}

	private void notifyStateFlip(final EngineListenerBase id) {
		id.onTargetChanged(this);
	}

	@Override
	public final ControlType getCategory() {
		return ControlType.ACCESSORIES;
	}

	@Override
	public boolean isOccupiedBy(final ObjectType id) {
		return true;
	}

	@Override
	public final boolean requestDirectionChange(final AddressOptions provided, final AddressOptions pend) {
		// Without a rail listener the options are swapped locally. With one, it is consulted only
		// when the proposed options differ from the current ones; otherwise the result is true.
		final RailEventListener ie = getController();
		if (ie == null) {
			return compareAndSetDirection(provided, pend);
		}
		final AddressOptions current = getDirection();
		return current.equals(provided) || ie.onRouteChecked(this, provided, pend);
	}

	@Override
	public void switchToState(final ObjectType id) {
		// The controller receives the switch time from getLength, which is -1 until setLength is
		// called.
		final RailEventListener ie = getController();
		if (ie == null) {
			applyState(id);
		} else {
			ie.onSpeedChanged(this, id, getLength());
		}
	}

	@Override
	public final void setLimits(final int min, final int max) {
		// Stores nothing; the range is only passed on to listeners.
		queueListenerEvent(id -> notifyPosition(min, max, id));
	}

	@Override
	public final ObjectType getFirstNode() {
		return getValue2(DecoderProperty.INITIAL_STATE, ObjectType.class);
	}

	@Override
	public final Address4 getPosition() {
		// Returns the first address of the ADDRESS chain, or NONE_DIRECTION when no chain is set.
		final Address switchState = getSwitchState();
		return switchState != null ? switchState.getHead() : Address4.NONE_DIRECTION;
	}

	@Override
	public final void setState(final AccessoryOutputType state) {
		putValue(DecoderProperty.OUTPUT_DEVICE, state);
	}

	@Override
	public boolean applyTargetState(final ObjectType target) {
		// getAndSet swaps the value and reads the old one in a single step, so two racing callers
		// cannot both see the same old value. The current state is left alone.
		final ObjectType old = targetState.getAndSet(target);
		final boolean changed = !old.equals(target);
		if (changed) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("State changing: " + getName() + " " + old + "->" + target);
			}
			notifyTargetChanged();
		}
		return changed;
	}

	@Override
	protected void onValueChanged(final DecoderProperty categ, final Object oldValue) {
		// For an address property, the controller is told the old address. For INTERFACE, it is
		// told the old interface, and the change counter is cleared so that contains accepts any
		// state again. The base class then handles the change in every case.
		if (categ.isAddress()) {
			final RailEventListener ie = getController();
			if (ie != null) {
				ie.onTrainLeft((Address) oldValue, this);
			}
		} else if (categ == DecoderProperty.INTERFACE) {
			final RailEventListener ie = getController();
			if (ie != null) {
				ie.onTrainEntered((Accessory) oldValue, this);
			}
			changeCount.set(0);
		}
		super.onValueChanged2(categ, oldValue);
	}

	/**
	 * Notify listeners of an option state change.
	 *
	 * @param prev
	 *            previous option state
	 */
	protected void notifyPreviousState(final AddressOptions prev) {
		queueListenerEvent(id -> notifyStateValue(prev, id));
	}

	@Override
	public boolean canEnter(final ObjectType id) {
		return false;
	}

	/**
	 * Notify listeners of a current state change.
	 */
	protected void notifyStateChanged() {
		queueListenerEvent(id -> notifyStateOnly(id));
	}

	@Override
	public final AddressOptions getDirection() {
		return stateKind.get();
	}

	/**
	 * Notify listeners of target change.
	 */
	protected void notifyTargetChanged() {
		queueListenerEvent(id -> notifyStateFlip(id));
	}

	/**
	 * Called when setting the state changed nothing.
	 */
	protected void onStateUnchanged() {
	}

	@Override
	public final void setListener(final SelectableProtocol channel) {
		putValue(DecoderProperty.PROTOCOL, channel);
	}

	@Override
	public final int getLength() {
		return getInt(DecoderProperty.SWITCH_TIME);
	}

	@Override
	public boolean hasFlag(final ValueEnum requested) {
		return TrainChecks.canAccess(this, requested);
	}

	@Override
	public final void reset() {
		// After this, contains returns true for every state until the next applyState call.
		changeCount.set(0);
	}

	@Override
	public final void setControl(final Configuration2 dir) {
		putValue(DecoderProperty.CONFIGURATION, dir);
	}

	@Override
	public int getCount() {
		return ModelUtils.getRank(this);
	}

	@Override
	public boolean contains(final ObjectType id) {
		// Example: after reset, applyState(X) sets the counter to 1. Without SET_ALWAYS,
		// contains(X) is then false and contains(Y) is true.
		return changeCount.get() == 0 || hasFlag(DecoderOptions.SET_ALWAYS) || !targetState.get().equals(id);
	}

	/**
	 * Update the state now, through the listener if there is one.
	 */
	protected final void setStateViaTarget(final ObjectType state) {
		// With no controller the state is applied at once; otherwise the controller's updateState
		// decides.
		final SignalFactory ie = getController();
		if (ie == null) {
			applyState(state);
		} else {
			ie.updateState(this, state);
		}
	}

	@Override
	public final int getIndex() {
		return getInt(DecoderProperty.STATE_DELAY);
	}

	/**
	 * Set the state after the state delay, through the listener if there is
	 * one.
	 *
	 * @param state
	 */
	protected void setStateWithDelay(final ObjectType state) {
		final SignalFactory ie = getController();
		if (ie == null) {
			applyState(state);
		} else {
			// The STATE_DELAY value goes to the controller. Without a controller the delay is
			// ignored and the state is applied at once.
			ie.setStateAt(this, state, getIndex());
		}
	}

	/**
	 * Update the current state only, through the listener if there is one.
	 *
	 * @param state
	 */
	protected void completeMove(final ObjectType state) {
		// Unlike setStateViaTarget, the local path changes only the current state and leaves the
		// target and the counter alone.
		final SignalFactory ie = getController();
		if (ie == null) {
			changeCurrentState(state);
		} else {
			ie.resetState(this, state);
		}
	}

	/**
	 * Retry until the option state has the requested toggle value.
	 *
	 * @param state
	 */
	public final void toggleState(final boolean state) {
		// Reads the options again on each pass. It stops once the on flag already matches or a
		// request built from that read is accepted.
		for (;;) {
			final AddressOptions current = getDirection();
			if (current.isOn() == state) {
				break;
			}
			final AddressOptions tog = current.withOn(state);
			if (requestDirectionChange(tog, current)) {
				break;
			}
		}
	}

	@Override
	public final void addNode(final ObjectType id) {
		putValue(DecoderProperty.INITIAL_STATE, id);
	}

	@Override
	public boolean hasNode(final ObjectType id) {
		return !id.isHidden();
	}

	@Override
	public ObjectType getHead() {
		return currentState.get();
	}

	@Override
	public final Configuration2 getControl() {
		return getValue2(DecoderProperty.CONFIGURATION, Configuration2.class);
	}

	@Override
	public final boolean compareAndSetDirection(final AddressOptions provided, final AddressOptions pend) {
		final boolean changed;
		AddressOptions old;
		if (pend != null) {
			changed = stateKind.compareAndSet(pend, provided);
			old = pend;
		} else {
			old = stateKind.getAndSet(provided);
			changed = old != provided;
		}
		if (changed) {
			notifyPreviousState(old);
		}
		return changed;
	}

	@Override
	public ObjectType getTail() {
		return targetState.get();
	}

	@Override
	public boolean insertNode(final ObjectType id, final boolean pre) {
		// Returns false at once when the current options do not accept the state. Otherwise it
		// retries with fresh options until a request is accepted, and then reports whether the new
		// options are set.
		for (;;) {
			final AddressOptions current = getDirection();
			if (!current.accepts(id)) {
				return false;
			}
			final AddressOptions result = current.withState(pre, id);
			if (requestDirectionChange(result, current)) {
				return result.isSet();
			}
		}
	}

	@Override
	public final void setLength(final int count) {
		putInt(DecoderProperty.SWITCH_TIME, count);
	}

	@Override
	public final void setDirection(final AddressOptions state) {
		// Without a controller the options are replaced unconditionally. With one, the controller
		// is consulted only when the options differ by identity, and null is passed as the
		// expected value.
		final RailEventListener ie = getController();
		if (ie == null) {
			compareAndSetDirection(state, null);
		} else if (getDirection() != state) {
			ie.onRouteChecked(this, state, null);
		}
	}

	@Override
	public final AccessoryOutputType getStateObject() {
		return getValue2(DecoderProperty.OUTPUT_DEVICE, AccessoryOutputType.class);
	}

	@Override
	public boolean applyState(final ObjectType state) {
		// Both references are overwritten and the counter is raised before comparing. Example:
		// current A and target B, then applyState(A) counts as changed because the target
		// differed, so listeners are told of a state change. Only when both already equal the new
		// state does onStateUnchanged run instead.
		final ObjectType targetNow = targetState.getAndSet(state);
		final ObjectType old = currentState.getAndSet(state);
		changeCount.incrementAndGet();
		final boolean changed = !old.equals(state)
				|| !targetNow.equals(state);
		if (changed) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("State change: " + getName() + " " + old + "->" + state);
			}
			notifyStateChanged();
		} else {
			onStateUnchanged();
		}
		return changed;
	}

	@Override
	public final Address getSwitchState() {
		return getValue2(DecoderProperty.ADDRESS, Address.class);
	}

	@Override
	public final void setSwitchState(final Address state) {
		putValue(DecoderProperty.ADDRESS, state);
	}

	@Override
	public boolean changeCurrentState(final ObjectType next) {
		// Leaves the target state and the change counter unchanged, so contains is not affected.
		final ObjectType old = currentState.getAndSet(next);
		final boolean changed = !old.equals(next);
		if (changed) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("State change: " + getName() + " " + old + "->" + next);
			}
			notifyStateChanged();
		}
		return changed;
	}

	@Override
	public final SelectableProtocol getListener() {
		return getValue2(DecoderProperty.PROTOCOL, SelectableProtocol.class);
	}

	@Override
	public void addListener(final RailEventListener ie) {
		super.setController(ie);
	}

	@Override
	public final void setCount(final int count) {
		putInt(DecoderProperty.STATE_DELAY, count);
	}

	@Override
	public String toString() {
		final String name = getName();
		final String type = getDescription();
		// Builds text such as "3g, 4r : name / type". The address part is omitted when no chain is
		// set, and the type part when the description is empty. The initial size is only a
		// capacity hint.
		final StringBuilder out = new StringBuilder(name.length() + 10 + type.length());
		final Address switchState = getSwitchState();
		if (switchState != null) {
			appendAddresses(out, switchState);
			out.append(" : ");
		}
		out.append(name);
		if (type.length() > 0) {
			out.append(" / ");
			out.append(type);
		}
		return out.toString();
	}

	@Override
	public boolean release() {
		AddressOptions current;
		while (true) {
			// The first loop retries the released() options until one request succeeds, then
			// reports whether the released options are clear. It exits early only when the options
			// are already not set.
			current = getDirection();
			if (!current.isSet()) {
				break;
			}
			final AddressOptions next = current.released();
			if (requestDirectionChange(next, current)) {
				return !next.isSet();
			}
		}
		// retry with a fresh state until the pending flag is cleared
		for (; current.isPending(); current = getDirection()) {
			if (requestDirectionChange(current.withPending(false), current)) {
				return true;
			}
		}
		// Reached when the options were already clear and not pending.
		return false;
	}

	@Override
	public final BitEnumSet<DecoderOptions> getItems() {
		return getValue2(DecoderProperty.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.ACCESSORY;
	}

	@Override
	public boolean isReachable(final ObjectType state) {
		final AddressOptions curState = getDirection();
		// Decided by the option state alone, not by the current or target state.
		return curState.accepts(state);
	}

	@Override
	public final void setOptions(final BitEnumSet<DecoderOptions> prev) {
		putValue(DecoderProperty.OPTIONS, prev);
	}
}
