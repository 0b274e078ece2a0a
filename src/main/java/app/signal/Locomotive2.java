/*
 * Drives a turnout from two kinds of listeners. TrainAttachment follows the feedback modules in
 * the item set and the occupancy output; releasing one drops it from both sets, and a feedback
 * change re-applies the state or the occupied flag. ItemListenerAdapter follows relay decoders:
 * their option changes are re-queued to this turnout's listeners, and releasing one removes it
 * from the relay mappings. State and target changes push relay mappings onto the decoders.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Sets;
import app.event.listener.OptionListener;
import app.event.listener.SignalObserver;
import app.layout.model2.AccessoryState;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.ConfigBinding;
import app.layout.model2.ControlOption;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ElementSet;
import app.layout.model2.FeedbackSet;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.ObjectType;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;

import java.util.Set;

/** Turnout that follows its own feedback modules and drives its relay mappings. */
public final class Locomotive2 extends TurnoutModel {

	private final TrainAttachment feedbackListener;

	private final ItemListenerAdapter occupancyListener;

	public Locomotive2(String key, String name, SectionSpec spec, SectionOptions opts) {
		super(key, name, spec, opts);
		this.feedbackListener = new TrainAttachment(new SignalObserver() {
			@Override
			public void released(Signal3 val) {
				updateOccupancy(val);
			}

			@Override
			public void onFeedbackChanged(Signal3 val, TimedValue state) {
				updateFeedbackState(val);
			}
		});
		this.occupancyListener = new ItemListenerAdapter(new OptionListener() {
			@Override
			public void onOptionsChanged(Block obj, AddressOptions aspect) {
				if (obj.getDirection().isEnabled() && obj instanceof SignalSource) {
					notifyRelay((SignalSource) obj, aspect);
				}
			}

			@Override
			public void released(Block object) {
				if (object instanceof SignalSource) {
					updateRelay((SignalSource) object);
				}
			}
		});
	}

	private void resetTurnout() {
		// Checks again when the delayed task runs, since the direction or first node may have
		// changed while it waited.
		if (getDirection().isEnabled()) {
			ObjectType target = getFirstNode();
			if (target.isActive() && target != getTail()) {
				switchToState(target);
			}
		}
	}

	private void processRelayMappings(ItemMappings vals) {
		ItemListenerAdapter ml = occupancyListener;
		// The adapter is updated before the mappings are applied, so decoders named in vals are
		// tracked first.
		ml.update(vals, null);
		applyRelayMappings(vals);
	}

	private boolean needsTurnoutReset() {
		// A reset is needed when RESET_TURNOUTS is allowed, when the RESET bit is set, or when
		// MANUAL and SPRING are both set; MANUAL alone is not enough.
		boolean reset = isAllowed(ControlOption.RESET_TURNOUTS);
		if (reset) {
			return true;
		}
		BitEnumSet<DecoderOptions> opts = getItems();
		return opts.containsBit(DecoderOptions.RESET)
				|| opts.containsBit(DecoderOptions.MANUAL) && opts.containsBit(DecoderOptions.SPRING);
	}

	private void mergeFeedbacks(ElementSet complete, FeedbackSet mandatory) {
		// Both sets are unioned, so a module that appears in both gets one subscription through
		// updateAll.
		Set<Signal3> feedbacks = Sets.newHashSetWithExpectedSize(complete.size() + mandatory.size());
		mandatory.collectInto(feedbacks);
		complete.collectInto(feedbacks);
		TrainAttachment ns = feedbackListener;
		ns.updateAll(feedbacks, null);
	}

	@Override
	protected void notifyPreviousState(AddressOptions aspect) {
		if (getDirection().isEnabled()) {
			if (needsTurnoutReset()) {
				ObjectType target = getFirstNode();
				if (target.isActive() && getStateMapping().findByState(target) != null && target != getTail()) {
					TaskScheduler ds = getScheduler();
					if (ds != null) {
						// Resets only after a delay of 1000 scheduler units, and only if a
						// scheduler exists; it targets the first node when that node is active, is
						// mapped and is not the tail.
						ds.schedule(() -> resetTurnout(), 1000L);
					}
				}
			} else {
				ItemMappings vals = getRelayMappings();
				ImmutableSet<SignalSource> targets = vals.getTargets();
				// Without a reset, inactive targets are cleared only when more than one decoder is
				// mapped.
				if (targets.size() > 1) {
					ItemMappings.clearInactive(targets);
				}
			}
		}
		super.notifyPreviousState(aspect);
	}

	private void applyRelayMappings(ItemMappings vals) {
		if (vals.isEmpty()) {
			return;
		}
		// The head state's mapping drives everything. Decoders outside it are cleared, then each
		// mapped decoder switches to its state if it supports that state. With no mapping, every
		// target is cleared.
		InterlockingState aspects = vals.findMapping(getHead());
		ImmutableSet<SignalSource> targets = vals.getTargets();
		if (aspects != null) {
			for (ConfigBinding entry : aspects) {
				targets = targets.minus(entry.getConfig());
			}
			ItemMappings.clearInactive(targets);
			for (ConfigBinding entry : aspects) {
				Block dec = entry.getConfig();
				AccessoryState state = entry.getState();
				if (dec.contains(state)) {
					dec.switchToState(state);
				}
			}
		} else {
			ItemMappings.clearInactive(targets);
		}
	}

	@Override
	protected void notifyStateChanged() {
		super.notifyStateChanged();
		applyRelayMappings(getRelayMappings());
	}

	@Override
	protected void notifyTargetChanged() {
		super.notifyTargetChanged();
		ItemMappings vals = getRelayMappings();
		if (vals.isEmpty()) {
			return;
		}
		InterlockingState aspects = vals.findMapping(getHead());
		if (aspects != null) {
			// Before the move completes, each decoder active under the head state is switched
			// INACTIVE unless the tail state's mapping keeps it active. A missing tail mapping
			// counts as NONE.
			InterlockingState targetAspects = vals.findMapping(getTail());
			for (ConfigBinding entry : aspects) {
				if (entry.getState().isActive3()) {
					SignalSource dec = entry.getConfig();
					AccessoryState state = targetAspects != null ? targetAspects.getRelayState(dec) : AccessoryState.NONE;
					if (!state.isActive3()) {
						dec.switchToState(AccessoryState.INACTIVE);
					}
				}
			}
		}
	}

	@Override
	protected void onStateUnchanged() {
		super.onStateUnchanged();
		applyRelayMappings(getRelayMappings());
	}

	@Override
	public void refresh() {
		feedbackListener.clear();
		occupancyListener.clear();
		super.refresh();
	}

	@Override
	protected void onValueChanged(DecoderProperty key, Object oldValue) {
		// State feedbacks re-merge the subscriptions and re-apply the state. Occupancy feedbacks
		// re-merge them and toggle the occupied flag. Relay mappings are re-tracked and applied.
		// The superclass always runs afterwards.
		if (key == DecoderProperty.STATE_FEEDBACKS) {
			ElementSet non = getItemSet();
			FeedbackSet feedbacks = getOutput();
			mergeFeedbacks(non, feedbacks);
			applyFeedback(non);
		} else if (key == DecoderProperty.OCCUPANCY_FEEDBACKS) {
			FeedbackSet feedbacks = getOutput();
			mergeFeedbacks(getItemSet(), feedbacks);
			toggleState(feedbacks.hasOccupied());
		} else if (key == DecoderProperty.RELAY_MAPPINGS) {
			processRelayMappings(getRelayMappings());
		}
		super.onValueChanged(key, oldValue);
	}

	void updateOccupancy(Signal3 fbm) {
		FeedbackSet fbs = getOutput();
		// The sets return the same instance when the module is absent, so the setters run only on
		// a real removal.
		FeedbackSet newFbs = fbs.remove(fbm);
		if (newFbs != fbs) {
			setOutput(newFbs);
		}
		ElementSet non = getItemSet();
		ElementSet newNon = non.without(fbm);
		if (newNon != non) {
			setItemSet(newNon);
		}
	}

	void updateFeedbackState(Signal3 fbm) {
		ElementSet non = getItemSet();
		// Reacts only to the set or sets that contain the module; a module in both triggers both
		// updates.
		if (non.contains(fbm)) {
			applyFeedback(non);
		}
		FeedbackSet fbs = getOutput();
		if (fbs.contains(fbm)) {
			toggleState(fbs.hasOccupied());
		}
	}

	void updateRelay(SignalSource dec) {
		ItemMappings items = getRelayMappings();
		ItemMappings items2 = items.without(dec);
		if (items2 != items) {
			setRelayMappings(items2);
		}
	}

	final void notifyRelay(SignalSource dec, AddressOptions aspect) {
		// Forwards the decoder's option change to this turnout's own listeners.
		queueListenerEvent(l -> l.onOptionsChanged(dec, aspect));
	}
}
