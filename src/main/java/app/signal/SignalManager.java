/*
 * Runs a signal by reacting to changes of its own properties. It watches its end-state feedback
 * signal and mirrors that signal's lock into its state. It watches the relay sources named in its
 * mappings and drops any that change. It pushes display values to the blocks of its display mode
 * and drives relay sources to the states mapped for its head. onValueChanged handles each key
 * before the superclass, and the state notifications re-apply the head's relay mappings.
 */
package app.signal;

import app.event.listener.SignalObserver;
import app.event.listener.OptionListener;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.Block;
import app.layout.model2.ContentState;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DisplayMode;
import app.layout.model2.EventBus;
import app.layout.model2.ConfigBinding;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.RouteSegment;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalType;
import app.layout.model2.TimedValue;
import app.collect.immutable.ImmutableSet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the operation of a signal.
 */
public final class SignalManager extends SignalDevice {

	private static final Logger logger = Logger.getLogger(SignalManager.class.getName());

	/**
	 * Both callbacks act only when the reporting signal is still the current feedback; events from
	 * a replaced signal are ignored.
	 */
	private final TrainAttachment feedbackWatcher = new TrainAttachment(new SignalObserver() {

		@Override
		public void onFeedbackChanged(Signal3 signal, TimedValue evt) {
			SignalManager.this.onEndStateChanged(signal);
		}

		@Override
		public void released(Signal3 signal) {
			SignalManager.this.onEndStateRemoved(signal);
		}

	});

	/**
	 * Only blocks that are SignalSources reach onRelayChanged; other blocks are ignored.
	 */
	private final ItemListenerAdapter relayWatcher = new ItemListenerAdapter(new OptionListener() {

		@Override
		public void onStateChanged(Block accessory) {
			if (accessory instanceof SignalSource)
				onRelayChanged((SignalSource) accessory);
		}

	});

	public SignalManager(String id, String name, RouteSegment start, SignalType type) {
		super(id, name, start, type);
	}

	/**
	 * Does nothing for empty mappings. With a mapping for the head, every config in that mapping
	 * is added to the targets before clearInactive, and each config whose tail differs from its
	 * mapped state is switched to it. Without a head mapping, clearInactive runs on the targets
	 * alone.
	 */
	private void updateSignalStates(ItemMappings mappings) {
		if (mappings.isEmpty())
			return;
		InterlockingState start = mappings.findMapping(getHead());
		ImmutableSet signals = mappings.getTargets();
		if (start != null) {
			for (ConfigBinding decoder : start)
				signals = signals.plus(decoder.getConfig());
			ItemMappings.clearInactive(signals);
			for (ConfigBinding decoder : start) {
				SignalSource signal = decoder.getConfig();
				AccessoryState state = decoder.getState();
				if (!signal.getTail().equals(state))
					signal.switchToState(state);
			}
		} else
			ItemMappings.clearInactive(signals);
	}

	/**
	 * In direct mode only the secondary block is driven: it gets the expected value unless that is
	 * pending or disabled, then the current value. For example, with expected pending and current
	 * value 3, the secondary is switched to ofValue(3). Otherwise the primary gets the current
	 * value and the secondary the expected one. A missing secondary ends the call, after the
	 * primary is handled.
	 */
	private void applyDisplay(ContentState sendable) {
		DisplayMode attached = getMode();
		int send;
		Block target;
		if (attached.isDirect()) {
			target = attached.getSecondary();
			if (target == null)
				return;
			EventBus evt = sendable.getExpected();
			send = (evt.isPending() || evt.isDisabled() ? sendable.getCurrent() : evt).getValue();
		} else {
			Block signal = attached.getPrimary();
			target = attached.getSecondary();
			if (signal != null)
				signal.switchToState(AccessoryState2.ofValue(sendable.getCurrent().getValue()));
			if (target == null)
				return;
			send = sendable.getExpected().getValue();
		}
		target.switchToState(AccessoryState2.ofValue(send));
	}

	private void applyDisplayConfig(DisplayMode oldValue, DisplayMode config) {
		ContentState sendable = config.getContent();
		// The display is re-applied only when the new config's content reports a change.
		if (sendable.isChanged())
			applyDisplay(sendable);
	}

	private void onFeedbackChanged(Signal3 oldAcc, Signal3 attached) {
		// The state is toggled only when the watched signal was actually replaced; with no new
		// feedback it is set to false.
		if (feedbackWatcher.replace(oldAcc, attached)) {
			toggleState(attached != null && attached.isLocked());
			if (logger.isLoggable(Level.FINER))
				logger.finer("Feedback changed for signal " + getName());
		}
	}

	private void onRelayMappings(ItemMappings mappings) {
		// Updates the watched relay sources to the new mappings before applying the head's mapped
		// states.
		relayWatcher.update(mappings, null);
		updateSignalStates(mappings);
	}

	@Override
	protected void onValueChanged(DecoderProperty key, Object oldValue) {
		// Each listed key is handled first, and every key, listed or not, is then passed to the
		// superclass.
		switch (key) {
			case END_STATE_FEEDBACK:
				onFeedbackChanged((Signal3) oldValue, getFeedback());
				break;
			case SIGNAL_DISPLAY_CONFIG:
				applyDisplayConfig((DisplayMode) oldValue, getMode());
				break;
			case SIGNAL_DISPLAY:
				applyDisplay(getStyle());
				break;
			case RELAY_MAPPINGS:
				onRelayMappings(getRelayMappings());
				break;
			default:
				break;
		}
		super.onValueChanged(key, oldValue);
	}

	@Override
	protected void notifyStateChanged() {
		super.notifyStateChanged();
		updateSignalStates(getRelayMappings());
	}

	@Override
	protected void notifyTargetChanged() {
		super.notifyTargetChanged();
		ItemMappings stateMap = getRelayMappings();
		if (stateMap.isEmpty())
			return;
		InterlockingState start = stateMap.findMapping(getHead());
		if (start != null) {
			InterlockingState end = stateMap.findMapping(getTail());
			for (ConfigBinding decoder : start) {
				if (decoder.getState().isActive3()) {
					SignalSource signal = decoder.getConfig();
					AccessoryState toState = end != null ? end.getRelayState(signal) : AccessoryState.NONE;
					if (!toState.isActive3())
						signal.switchToState(AccessoryState.INACTIVE);
				}
			}
		}
	}

	@Override
	protected void onStateUnchanged() {
		super.onStateUnchanged();
		updateSignalStates(getRelayMappings());
	}

	@Override
	public void refresh() {
		// Both watchers are emptied before the base refresh.
		feedbackWatcher.clear();
		relayWatcher.clear();
		super.refresh();
	}

	protected void onEndStateChanged(Signal3 signal) {
		if (signal == getFeedback())
			toggleState(signal.isLocked());
	}

	protected void onEndStateRemoved(Signal3 signal) {
		if (signal == getFeedback())
			setFeedback(null);
	}

	/**
	 * The set is replaced only when without returns a different instance, meaning the source was
	 * actually present.
	 */
	void onRelayChanged(SignalSource signal) {
		ItemMappings states = getRelayMappings();
		ItemMappings newStates = states.without(signal);
		if (newStates != states)
			setRelayMappings(newStates);
	}

}
