/*
 * Drives a booster state from two linked items: a feedback signal and a relay block. A non-zero
 * feedback value means ALARM and zero means ON, while the relay's aspect is mapped to a booster
 * state only while no feedback is linked. Changes to RELAY or FEEDBACK re-point the matching
 * tracker, and a tracked item's release clears the property if it is still the current one. With
 * no controller, new states go straight into updateState, otherwise to the controller; each
 * accepted update is mirrored back through SignalStateMapper.
 */
package app.signal;

import app.event.listener.SignalObserver;
import app.event.listener.OptionListener;
import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.BoosterState;
import app.layout.model2.BoosterProperty;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.TimedValue;

public final class RelayedSignal extends BoosterBase {

    private final TrainAttachment feedbackTracker;
    private final ItemListenerAdapter relayTracker;

    public RelayedSignal(final String name, final String desc) {
        super(name, desc);
        this.feedbackTracker = new TrainAttachment(new SignalObserver() {

            @Override
            public void onFeedbackChanged(final Signal3 item, final TimedValue value) {
                RelayedSignal.this.onAlarmChanged(value.isNonZero());
            }

            @Override
            public void released(final Signal3 item) {
                RelayedSignal.this.onFeedbackRemoved(item);
            }
        });
        this.relayTracker = new ItemListenerAdapter(new OptionListener() {

            @Override
            public void onStateChanged(final Block item) {
                RelayedSignal.this.onStateChanged((AccessoryState)item.getHead());
            }

            @Override
            public void released(final Block item) {
                RelayedSignal.this.onRelayRemoved(item);
            }
        });
    }

    private void applyState(final BoosterState newState) {
        final LocomotiveHandler handler = this.getController();

        // With no controller the state is stored at once; with one, the request goes to
        // applyControl only when it differs from the current state, so a repeated state is not
        // resent.
        if (handler == null) {
            this.updateState(newState);
        }
        else if (this.getState() != newState) {
            handler.applyControl(this, newState);
        }
    }

    private void onFeedbackChanged(final Signal3 oldFeedback, final Signal3 newFeedback) {
        this.feedbackTracker.replace(oldFeedback, newFeedback);
        // Unlinking the feedback, with a new value of null, counts as no alarm and requests ON.
        this.onAlarmChanged((newFeedback != null) ? newFeedback.getRequestedAspect().isNonZero() : false);
    }

    private void onRelayChanged(final SignalSource oldRelay, final SignalSource newRelay) {
        this.relayTracker.replace(oldRelay, newRelay);
    }

    @Override
    protected void onValueChanged(final BoosterProperty key, final Object oldValue) {
        if (key == BoosterProperty.RELAY) {
            this.onRelayChanged((SignalSource)oldValue, this.getRelay());
        }
        else if (key == BoosterProperty.FEEDBACK) {
            this.onFeedbackChanged((Signal3)oldValue, this.getFeedback());
        }
        super.onValueChanged(key, oldValue);
    }

    void onRelayRemoved(final Block old) {
        // Compares identity, so a released block that is no longer the current relay leaves the
        // setting alone.
        if (old == this.getRelay()) {
            this.setRelay(null);
        }
    }

    void onFeedbackRemoved(final Signal3 feedback) {
        if (feedback == this.getFeedback()) {
            this.setFeedback(null);
        }
    }

    protected void onAlarmChanged(final boolean value) {
        this.applyState(value ? BoosterState.ALARM : BoosterState.ON);
    }

    protected void onStateChanged(final AccessoryState state) {

        if (this.getFeedback() == null) {
            final BoosterState newState = SignalStateMapper.mapSignalAspect(state);

            // Aspects that map to an unknown state are ignored rather than applied.
            if (newState.isKnown()) {
                this.applyState(newState);
            }
        }
    }

    @Override
    public void refresh() {
        this.feedbackTracker.clear();
        this.relayTracker.clear();
        super.refresh();
    }

    @Override
    public boolean updateState(final BoosterState value) {
        final boolean result = super.updateState(value);

        // The aspect is mirrored only when the base reports that the state was accepted.
        if (result) {
            SignalStateMapper.applyAspect(this, value);
        }
        return result;
    }
}
