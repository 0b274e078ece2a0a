package app.layout.model2;

import app.event.listener.Listener;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.PropertyListener;
import app.signal.ItemSource;
import app.signal.SignalListener;

/**
 * Signal contract combining a FeedbackProperty store with PropertyListener support, a
 * FeedbackMode3 item source and display support.
 */
public interface Signal3
        extends PropertyStore<Signal3, FeedbackProperty, Listener>,
        ItemSource<FeedbackMode3>, Displayable, AddressedItem {

    /**
     * Shared empty FeedbackMode3 set.
     */
    public final static BitEnumSet<FeedbackMode3> ADAPTER = BitEnumSet.noneOf(FeedbackMode3.class);

    void setDelay(Delay primaryRoute);

    void setSecondaryRoute(TimedValue secondaryRoute);

    void setOutput(CurrentValue output);

    CurrentValue getOutput();

    void setLamp(VehicleState lamp);

    FeedbackInputType getLamp();

    void setOn(boolean on);

    void setLampState(FeedbackInputType state);

    boolean requestAspect(TimedValue aspect, boolean bit);

    Delay getPrimary();

    void setDetector(VehicleState state);

    FeedbackType getStatus();

    @Override
    ClearableHolder<Signal3> getElements();

    TimedValue getAspect();

    boolean applyWired(boolean esStop);

    boolean applySelected(TimedValue aspect);

    boolean applyFeedbackState(TimedValue aspect);

    float getSpeed();

    boolean isBlocked();

    void setSpeed(float speed);

    TimedValue getRequestedAspect();

    VehicleState getDetector();

    boolean isLocked();

    void setSignalListener(SignalListener options);

    void setMode(CurrentValue aspect);

    AddressChain getAddress();

    void setAddress(AddressChain value);

    /**
     * The address chain under the name the per-address indexes use (ItemAddressControl).
     */
    @Override
    default AddressChain getAddressChain() {
        return getAddress();
    }

    /**
     * The address of the feedback's chain (its key in the per-address index), 0 without a chain.
     */
    int getIndex();

    /**
     * The interface the feedback is attached to (the INTERFACE property).
     */
    default app.station.Accessory getAccessory() {
        return getInterface();
    }

    /**
     * Sends a command to the feedback from the switchboard. DEFAULT requests the default value,
     * 0 (off), in place of the present one.
     */
    default void sendCommand(ElementCommand command) {
        if (command == ElementCommand.DEFAULT) {
            setSecondaryRoute(TimedValue.ofIntNow(0));
        }
    }
}
