/*
 * Holds a station's configuration as decoder properties and its runtime state in an atomic
 * reference, and notifies station listeners when that state changes. The constructor seeds
 * defaults with storeValue, while the setters write through putValue. A state change takes one of
 * two paths: setState hands the request to the route manager when a controller is attached, and
 * applyState swaps the value, runs the onModeChanged hook and then dispatches onStationChanged to
 * the listeners.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.StationListener;
import app.layout.model2.Accessory;
import app.layout.model2.BlockList;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteManager;
import app.layout.model2.StationState;
import app.layout.model2.Station;
import app.layout.model2.StationBlock;
import app.layout.model2.StationTrainTypes;
import app.layout.model2.StationType;
import app.layout.model2.TrainSource;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.pathing.SelectionMode;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractStation extends AbstractTrackItem<Accessory, DecoderProperty2, StationListener, TrackRouteFeedbackListener> implements Accessory {

    /**
     * Current station state, starting at NORMAL. The atomic getAndSet in applyState gives each
     * concurrent caller the exact value it replaced, so when two callers apply the same new state
     * only one of them reports a change.
     */
    private final AtomicReference<StationState> mode;

    public AbstractStation(String key, String name, StationType type) {
        super(key, name, DecoderProperty2.KEY_SET);

        this.mode = new AtomicReference<StationState>(StationState.NORMAL);

        // The options set starts as TYPE_TOKEN; getItems and setOptions read and replace it.
        storeValue(DecoderProperty2.OPTIONS, TYPE_TOKEN);
        storeValue(DecoderProperty2.TYPE, type);
        // The selection mode defaults to ORDER, as the station parsers do. It can be replaced later
        // through setDecoder.
        storeValue(DecoderProperty2.SELECTION, SelectionMode.ORDER);
        // THRESHOLD starts at 0. It backs both setAddress and getSize, so the value written by
        // setAddress is what getSize returns.
        storeInt(DecoderProperty2.THRESHOLD, 0);
        storeValue(DecoderProperty2.BLOCKS, BlockList.EMPTY);
        storeValue(DecoderProperty2.TRAIN_TYPES, StationTrainTypes.EMPTY);
    }

    private void notifyStationChanged(StationListener listener) {
        listener.onStationChanged(this);
    }

    @Override
    public final void setState(StationState state) {
        RouteManager manager = getController();

        // With no controller the state is applied through applyState. Otherwise a change request
        // goes to the manager only when it differs.
        if (manager == null)
            applyState(state);
        else if (getState() != state)
            manager.updateAccessory(this, state);
    }

    @Override
    public boolean hasOption(TrainSource source) {
        return false;
    }

    @Override
    public final void setAddress(int value) {
        putInt(DecoderProperty2.THRESHOLD, value);
    }

    @Override
    public void setSource(RollingStock stock) {

    }

    @Override
    public void setDecoder(SelectionMode mode) {
        putValue(DecoderProperty2.SELECTION, mode);
    }

    /**
     * Hook called by applyState only when the state actually changed, before listeners are
     * notified; the default does nothing.
     */
    protected void onModeChanged(StationState mode) {}

    protected final void fireChanged() {
        dispatchListenerEvent(this::notifyStationChanged);
    }

    @Override
    public final int getSize() {
        return getInt(DecoderProperty2.THRESHOLD);
    }

    @Override
    public final void setGroup(BlockList blockGroup) {
        putValue(DecoderProperty2.BLOCKS, blockGroup);
    }

    @Override
    public boolean hasFlag(ValueEnum feature) {
        // Delegates the feature check to TrainChecks with this station as the subject.
        return TrainChecks.canAccess(this, feature);
    }

    @Override
    public SelectionMode getDecoder() {
        return getValue2(DecoderProperty2.SELECTION, SelectionMode.class);
    }

    @Override
    public final BlockList getGroup() {
        return getValue2(DecoderProperty2.BLOCKS, BlockList.class);
    }

    @Override
    public final StationType getStationType() {
        return getValue2(DecoderProperty2.TYPE, StationType.class);
    }

    @Override
    public void setListener(TrackRouteFeedbackListener listener) {
        super.setController(listener);
    }

    @Override
    public final StationState getState() {
        return mode.get();
    }

    @Override
    public final void setMode(StationTrainTypes value) {
        putValue(DecoderProperty2.TRAIN_TYPES, value);
    }

    @Override
    public final StationTrainTypes getMode() {
        return getValue2(DecoderProperty2.TRAIN_TYPES, StationTrainTypes.class);
    }

    @Override
    public boolean applyState(StationState state) {
        // Example: with the state at NORMAL, applyState(NORMAL) returns false and fires nothing,
        // while applying a different state returns true after the hook and the listener dispatch.
        StationState old = mode.getAndSet(state);

        boolean changed = old != state;
        if (changed) {
            onModeChanged(state);
            fireChanged();
        }

        return changed;
    }

    @Override
    public String toString() {
        String name = getName();
        String description = getDescription();

        // The capacity is only a size hint: the name and description lengths plus 10. The builder
        // grows if the type and block labels make the text longer.
        StringBuilder builder = new StringBuilder(name.length() + 10 + description.length());
        builder.append(name);

        if (description.length() > 0) {
            builder.append(" / ").append(description);
        }

        builder.append(", type=").append(getStationType());

        builder.append(", blocks=");

        // Each block's platform label is followed by a space, so a non-empty list leaves a
        // trailing space. For example, labels 1 and 2 give "blocks=1 2 ".
        for(StationBlock block : getGroup())
            builder.append(block.getPlatform().getLabel()).append(' ');

        return builder.toString();
    }

    @Override
    public final BitEnumSet<Station> getItems() {
        // The stored value is read as a raw BitEnumSet, so its element type is not checked when it
        // is returned.
        return getValue2(DecoderProperty2.OPTIONS, BitEnumSet.class);
    }

    @Override
    public final VehicleKind getKind() {
        return VehicleKind.STATION;
    }

    @Override
    public final void setOptions(BitEnumSet<Station> value) {
        putValue(DecoderProperty2.OPTIONS, value);
    }

}
