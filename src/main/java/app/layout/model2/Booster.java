package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.BoosterObserver;
import app.signal.ItemSource;

/**
 * A booster: a power district fed by a command station output, with its address, type, limits,
 * connection state and the last power reading.
 */
public interface Booster extends PropertyStore<Booster, BoosterProperty, BoosterObserver>,
        ItemSource<BoosterMode>, AddressedItem {

    /**
     * The options a new booster starts with: none set.
     */
    BitEnumSet<BoosterMode> DEFAULT_OPTIONS = BitEnumSet.noneOf(BoosterMode.class);

    BoosterType getType();

    void setType(BoosterType type);

    AddressChain getAddress();

    void setAddress(AddressChain address);

    Signal3 getFeedback();

    void setFeedback(Signal3 feedback);

    SignalSource getRelay();

    void setRelay(SignalSource relay);

    BoosterLimits getLimits();

    void setLimits(BoosterLimits limits);

    BoosterState getState();

    void setState(BoosterState state);

    /**
     * Sets the connection state.
     *
     * @return true if the state changed
     */
    boolean updateState(BoosterState state);

    PowerReading getPowerReading();

    void setPowerReading(PowerReading reading);

    /**
     * Sets the power reading.
     *
     * @return true if the reading changed
     */
    boolean updatePowerReading(PowerReading reading);

    /**
     * The address chain under the name the per-address indexes use (ItemAddressControl).
     */
    @Override
    default AddressChain getAddressChain() {
        return getAddress();
    }

    /**
     * The address of the booster's chain (its key in the per-address index), 0 without a chain.
     */
    int getCount();

    /**
     * Binds the booster to its registry (BoosterManager); BoosterBase sets its controller here.
     */
    void attach(app.signal.LocomotiveHandler registry);

    @Override
    ClearableHolder<Booster> getElements();
}
