package app.signal;

import app.event.listener.SignalObserver;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ElementSet;
import app.layout.model2.AddressOptions;
import app.layout.model2.Locomotive4;
import app.layout.model2.ObjectType;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A level crossing whose state follows the power states set for it
 * and which tracks its state feedbacks.
 */
public final class CrossingController extends Crossing {

    /**
     * Power contribution per locomotive. The crossing counts as powered while any entry is true.
     * Every access is synchronized on the map itself.
     */
    private final Map<Locomotive4, Boolean> powerStates = new HashMap<>();
    /**
     * A state change of a tracked feedback re-applies the feedbacks; removing a feedback drops it
     * from the state feedbacks.
     */
    private final TrainAttachment feedback = new TrainAttachment(new SignalObserver() {

        @Override
        public void onFeedbackChanged(Signal3 source, TimedValue reading) {
            onFeedbackAdded(source);
        }

        @Override
        public void released(Signal3 source) {
            onFeedbackRemoved(source);
        }

    });

    /**
     * Creates a level crossing.
     *
     * @param name the identifier
     * @param label the display label
     * @param device the object type
     * @param handler the crossing type
     */
    public CrossingController(String name, String label, ObjectType device, CrossingType handler) {
        super(name, label, device, handler);
    }

    /** Returns true if any stored power state is on. */
    private boolean anyPowerOn() {
        // An empty map yields false, so the crossing is unpowered.
        synchronized (powerStates) {
            for (Boolean power : powerStates.values()) {
                if (power) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles crossing type and feedback changes. Applies the power state
     * when the crossing type changes, and updates the tracked feedbacks
     * when the state feedbacks change.
     *
     * @param key the property that changed
     * @param val the new value
     */
    @Override
    protected void onValueChanged(DecoderProperty key, Object oldValue) {
        if (key == DecoderProperty.CROSSING_TYPE) {
            applyPowerState();
        }
        else if (key == DecoderProperty.STATE_FEEDBACKS) {
            ElementSet set = this.getItemSet();
            // Tracking is updated before the set is applied. Both happen before
            // super.onValueChanged, so its listeners see the applied state.
            this.feedback.update(set, null);
            this.applyFeedback(set);
        }
        super.onValueChanged(key, oldValue);
    }

    @Override
    public void refresh() {
        // Clearing power states here does not call applyPowerState; the crossing keeps its last
        // state until the next change.
        this.feedback.clear();
        this.clearStates();
        super.refresh();
    }

    /** Applies the current power state to the crossing. */
    void applyPowerState() {
        boolean hasActive = this.anyPowerOn();
        CrossingType handler = this.getHandler();
        AddressOptions on;
        AddressOptions off;
        // With no active power the on and off options are swapped. Only railroad crossings also
        // get CLOSED or OPEN. The state is requested only when it actually differs.
        if (hasActive) {
            on = AddressOptions.ON;
            off = AddressOptions.OFF;
        }
        else {
            on = AddressOptions.OFF;
            off = AddressOptions.ON;
        }
        this.requestDirectionChange(on, off);
        if (handler.isRailroad()) {
            CrossingState state = hasActive ? CrossingState.CLOSED : CrossingState.OPEN;
            if (state != this.getHead()) {
                this.switchToState(state);
            }
        }
    }

    /** Clears all stored power states. */
    public void clearStates() {
        synchronized (powerStates) {
            this.powerStates.clear();
        }
    }

    /** Removes a removed feedback from the state feedbacks. */
    void onFeedbackRemoved(Signal3 source) {
        ElementSet set = this.getItemSet();
        ElementSet reduced = set.without(source);
        // This relies on without() returning the same instance when source was not in the set,
        // which skips a redundant setItemSet.
        if (reduced != set) {
            this.setItemSet(reduced);
        }
    }

    /** Applies the feedbacks again when a tracked feedback changed. */
    void onFeedbackAdded(Signal3 signal) {
        ElementSet set = this.getItemSet();
        // Changes from feedbacks that are no longer in the set are ignored.
        if (set.contains(signal)) {
            this.applyFeedback(set);
        }
    }

    /**
     * Sets the power contribution for a single key.
     * Triggers power state update if the stored state changes.
     *
     * @param locomotive the key of the contribution
     * @param power the power state (null to remove)
     */
    public void setPowerState(Locomotive4 locomotive, Boolean power) {
        // Null removes the entry. A new entry or a flipped value counts as a change; setting the
        // same value again does not. applyPowerState runs outside the lock.
        boolean changed;
        synchronized (powerStates) {
            if (power == null) {
                changed = powerStates.remove(locomotive) != null;
            }
            else {
                Boolean prev = powerStates.put(locomotive, power);
                changed = prev == null || prev.booleanValue() != power.booleanValue();
            }
        }
        if (changed) {
            this.applyPowerState();
        }
    }

}
