package app.layout.model2;

import app.event.listener.FeedbackListener;
import app.signal.FeedbackModuleManager;
import app.signal.FeedbackUnitBase;
import app.station.Accessory;

/**
 * An interface for adding and removing the feedback modules.
 */
public interface FeedbackRepository extends RouteSlot<Signal3, FeedbackListener> {
    /**
     * Creates a detector item node for the given identifiers.
     *
     * @param device The console instance
     * @param state  The channel number, starting from zero
     * @param bit    The address offset, or zero for a feedback unit
     * @param type   The feedback type
     * @return The detector item
     */
    FeedbackUnitBase findUnit(Accessory device, int state, int bit, int type);

    /**
     * setOptions, setValues and setRange all take a TimedValue. Only setRange also takes an update
     * flag.
     */
    void setFeedbackOwner(Signal3 feedback, TimedValue options);

    /**
     * The FeedbackType given here is the type that the TYPE property declares.
     */
    Signal3 createFeedback(String name, String description, FeedbackType type);

    void setFeedbackCurrent(Signal3 feedback, CurrentValue mode);

    /**
     * Creates a feedback point object for the selector knob position change detection.
     *
     * @param console The interface instance
     * @param index   The detector index
     * @param triggered {@code true} if the knob is currently detected, {@code false} if it is released
     */
    FeedbackUnitBase findUnitAt(Accessory console, int index, boolean triggered);

    void setFeedbackInfo(Signal3 feedback, VehicleState state);

    void setFeedbackSelected(Signal3 feedback, TimedValue values);

    void setFeedbackState(Signal3 feedback, TimedValue range, boolean receiveUpdates);

    void applyFeedbackWired(Signal3 feedback, boolean enabled);

    /**
     * The editor is built for one console Accessory, as in createFeedbackItem and createPoint.
     */
    FeedbackModuleManager getFeedbackModule(Accessory console);

    LaneOccupancy getSettings2();
}
