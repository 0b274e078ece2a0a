/*
 * Models a track block whose configuration lives in block properties and whose runtime state is
 * kept in fields. The train sequence and the connection set are guarded by the object's monitor,
 * while booster status, the enabled flag and the two signal aspects sit in atomics. Most mutating
 * requests follow one pattern: with a LocomotiveListener controller attached they are forwarded to
 * it, and without one the change is applied locally. A local update compares the old and new
 * values, stores the new one, and then queues a listener event carrying the old value outside any
 * lock. Update functions passed as Combiner or TrackItemListener run while the monitor is held.
 */
package app.signal;

import app.collect.immutable.AtomicReferences;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.Comparisons;
import app.event.listener.BlockObserver;
import app.layout.model2.Accessory;
import app.layout.model2.AddressChain;
import app.layout.model2.BlockDirection;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.Capability;
import app.layout.model2.Combiner;
import app.layout.model2.ControlType;
import app.layout.model2.CrossingLocation;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.ItemIndexes;
import app.layout.model2.Locomotive4;
import app.layout.model2.Polarity;
import app.layout.model2.RollingStock;
import app.layout.model2.ScheduledEntry;
import app.layout.model2.SignalAspect;
import app.layout.model2.SignalSource;
import app.layout.model2.TrackItemListener;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import c.a.n.e.table.TrackNode;
import app.model.Category;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseTrackElement extends BasePanelDevice<Locomotive4, BlockProperty, BlockObserver, LocomotiveListener> implements Locomotive4 {

    /**
     * Train sequence for this block, starting at TrainSequence.FREE. After construction it is read
     * and written only while holding this object's monitor.
     */
    private TrainSequence sideInfo;
    /**
     * Current set of scheduled entries, starting empty. Like sideInfo it is accessed under the
     * monitor, and assignConnection performs the writes.
     */
    private EmptyAwareSet connection;

    private final AtomicReference<BoosterState> status;
    /**
     * Powered flag read by isElectrified, starting true. setEnabled changes it only through
     * compare-and-set.
     */
    private final AtomicBoolean enabled;

    /**
     * Aspects for the next and previous sides, both starting undefined; swapSignal picks one by
     * TrackSide.
     */
    private final AtomicReference<SignalAspect> nextSignal;
    private final AtomicReference<SignalAspect> prevSignal;

    public BaseTrackElement(String key, String name) {
        super(key, name, BlockProperty.summaryProperties);

        storeValue(BlockProperty.OPTIONS, DEFAULT_MODE);
        storeValue(BlockProperty.ADDRESS, AddressChain.EMPTY);
        storeValue(BlockProperty.POLARITY, Polarity.NORMAL);

        storeBoolean(BlockProperty.ACTIVE, true);
        storeValue(BlockProperty.TYPE, Capability.NONE);
        storeValue(BlockProperty.DIRECTION, BlockDirection.PREFERRED);
        storeValue(BlockProperty.GAUGE, Category.N);

        // Length and slope default to zero, while margin (read by getSpeed) and shunt distance
        // (read by getPower) default to the NaN value.
        storeValue(BlockProperty.LENGTH, AbstractTrackItem.ZERO_VALUE);
        storeValue(BlockProperty.MARGIN, AbstractTrackItem.NAN_VALUE);
        storeValue(BlockProperty.SLOPE, AbstractTrackItem.ZERO_VALUE);

        storeValue(BlockProperty.FEEDBACKS, FeedbackSet2.EMPTY);
        storeValue(BlockProperty.PREV_SIDE_INFO, BlockSideInfo.EMPTY);
        storeValue(BlockProperty.NEXT_SIDE_INFO, BlockSideInfo.EMPTY);

        storeValue(BlockProperty.SHUNT_DISTANCE, AbstractTrackItem.NAN_VALUE);

        sideInfo = TrainSequence.FREE;
        connection = EmptyAwareSet.EMPTY;

        status = AtomicReferences.newReference(BoosterState.UNKNOWN);
        enabled = new AtomicBoolean(true);

        nextSignal = AtomicReferences.newReference(SignalAspect.getUndefined());
        prevSignal = AtomicReferences.newReference(SignalAspect.getUndefined());
    }

    private void notifyStatusChanged(BoosterState state, BlockObserver listener) {
        listener.onStatusChanged(this, state);
    }

    private void notifySignalChanged(TrackSide side, SignalAspect aspect, BlockObserver listener) {
        listener.onSignalChanged(this, side, aspect);
    }

    private void notifyFeedbackChanged(TrackSide side, BlockObserver listener) {
        listener.onFeedbackChanged(this, side);
    }

    private void notifyRouteChanged(RollingStock source, BlockObserver listener) {
        listener.onRouteChanged(this, source);
    }

    private void notifyConnectionChanged(EmptyAwareSet oldValue, BlockObserver listener) {
        listener.onConnectionChanged(this, oldValue);
    }

    private void notifySideInfoChanged(TrainSequence oldValue, BlockObserver listener) {
        listener.onSideInfoChanged(this, oldValue);
    }

    private void notifyActivated(BlockObserver listener) {
        listener.onActivated(this);
    }

    // Read-only properties

    @Override
    public final ControlType getCategory() {
        return ControlType.VEHICLES;
    }

    @Override
    public final float getPower() {
        return getFloat(BlockProperty.SHUNT_DISTANCE);
    }

    @Override
    public final Locomotive4 getNextParent() {
        // Owner block of the previous-side info, the same BlockSideInfo that getLinks and
        // getPrevNode read.
        return getLinks().getOwnerBlock();
    }

    @Override
    public final BlockSideInfo getSignalState() {
        // Reads the next-side info, which getNextNode and getParentTrack also draw on.
        return getValue2(BlockProperty.NEXT_SIDE_INFO, BlockSideInfo.class);
    }

    @Override
    public final Category getGauge() {
        return getValue2(BlockProperty.GAUGE, Category.class);
    }

    @Override
    public final Polarity getPolarity() {
        return getValue2(BlockProperty.POLARITY, Polarity.class);
    }

    // Property changing methods

    @Override
    public final void setPolarity(Polarity polarity) {
        putValue(BlockProperty.POLARITY, polarity);
    }

    @Override
    public final void setPrevSideInfo(BlockSideInfo value) {
        putValue(BlockProperty.PREV_SIDE_INFO, value);
    }

    @Override
    public final void setAddress(AddressChain address) {
        putValue(BlockProperty.ADDRESS, address);
    }

    @Override
    public final void setSequence(TrainSequence sequence) {
        // Without a controller the sequence is applied at once through updateSideInfo. With one,
        // setTrains is called only when the sequence differs from the current one, so an equal
        // request is dropped.
        LocomotiveListener listener = getController();
        if (listener == null)
            updateSideInfo(sequence);
        else if (!getSequence().equals(sequence))
            listener.setTrains(this, sequence);
    }

    /** signal methods **/

    protected final SignalAspect swapPrevSignal(SignalAspect aspect) {
        return prevSignal.getAndSet(aspect);
    }

    protected final SignalAspect swapNextSignal(SignalAspect aspect) {
        return nextSignal.getAndSet(aspect);
    }

    // Stores the aspect for the given side and returns the one it replaced
    protected final SignalAspect swapSignal(SignalAspect aspect, TrackSide side) {
        // A side that is neither next nor previous stores nothing, and the given aspect is handed
        // back unchanged.
        if (side.isNext()) aspect = swapNextSignal(aspect);
        else if (side.isPrev()) aspect = swapPrevSignal(aspect);

        return aspect;
    }

    // connection methods

    protected synchronized void assignConnection(EmptyAwareSet assignedConnection) {
        // Called from within the synchronized blocks below; Java monitors are reentrant, so taking
        // the lock on this again here does not block.
        connection = assignedConnection;
    }

    @Override
    public final boolean updateConnection(Combiner<Locomotive4,EmptyAwareSet> representation) {
        // With no controller the combiner is applied here under the monitor. Otherwise the
        // controller's updateWaits handles it and its result is returned.
        LocomotiveListener listener = getController();
        if (listener == null)
            return updateConnectionLocked(representation);

        return listener.updateWaits(this, representation);
    }

    public final void applyRoute(RollingStock source) {
        // Removes the source from the connection set through the same path as updateRoute, so a
        // controller, when present, sees the change first.
        updateConnection(new Combiner<Locomotive4,EmptyAwareSet>() {
            @Override
            public EmptyAwareSet apply(Locomotive4 parent, EmptyAwareSet old) {
                return old.without(source);
            }
        });
    }

    /* listener-related methods */

    protected final void fireStatusChanged(BoosterState value) {
        queueListenerEvent(listener -> notifyStatusChanged(value, listener));
    }

    // Simple properties

    @Override
    public final float getSlope() {
        return getFloat(BlockProperty.SLOPE);
    }

    @Override
    protected void onValueChanged(BlockProperty id, Object oldValue) {
        // An ADDRESS change passes the previous AddressChain and this block to updateAddresses. An
        // INTERFACE change passes the previous value, cast to app.station.Accessory, to
        // linkAccessory. Without a controller both are skipped, and the superclass handler runs in
        // every case.
        if (id == BlockProperty.ADDRESS) {
            LocomotiveListener listener = getController();
            if (listener != null)
                listener.updateAddresses((AddressChain)oldValue, this);
        } else if (id == BlockProperty.INTERFACE) {
            LocomotiveListener listener = getController();
            if (listener != null)
                listener.linkAccessory((app.station.Accessory) oldValue, this);
        }

        super.onValueChanged2(id, oldValue);
    }

    @Override
    public final FeedbackSet2 getFeedbacks() {
        return getValue2(BlockProperty.FEEDBACKS, FeedbackSet2.class);
    }

    @Override
    public final boolean updateSideInfo(TrainSequence next) {
        boolean changed;
        TrainSequence oldValue;
        // The compare and the store happen together under the monitor, so two concurrent callers
        // cannot both report the same transition. The hook and the event run after the lock is
        // released.
        synchronized (this) {
            oldValue = sideInfo;
            // Equality, not identity, decides a change: an equal but distinct sequence is neither
            // stored nor reported.
            if (changed = !oldValue.equals(next))
                sideInfo = next;
        }

        if (changed) {
            // The subclass hook runs before listeners are queued. The event carries the old value;
            // listeners read the new one from getSequence.
            onSideInfoChanged(oldValue, next);
            fireSideInfoChanged(oldValue);
        }

        return changed;
    }

    protected final void fireSignalChanged(TrackSide side, SignalAspect aspect) {
        queueListenerEvent(listener -> notifySignalChanged(side, aspect, listener));
    }

    public final void requestEnabled(boolean value) {
        LocomotiveListener listener = getController();
        // Without a controller the flag is set at once. With one, setWired is called only when the
        // requested value differs from isElectrified.
        if (listener == null)
            setEnabled(value);
        else if (isElectrified() != value)
            listener.setWired(this, value);
    }

    @Override
    public final void setBooster(Booster value) {
        putValue(BlockProperty.BOOSTER, value);
    }

    protected final void fireFeedbackChanged(TrackSide side) {
        queueListenerEvent(listener -> notifyFeedbackChanged(side, listener));
    }

    @Override
    public final TrackNode getNextNode() {
        // Node of the next-side info, the counterpart of getPrevNode.
        return getSignalState().getNode();
    }

    protected final void fireRouteChanged(RollingStock source) {
        queueListenerEvent(listener -> notifyRouteChanged(source, listener));
    }

    protected final void fireConnectionChanged(EmptyAwareSet oldValue) {
        queueListenerEvent(listener -> notifyConnectionChanged(oldValue, listener));
    }

    @Override
    public final void setMargin(float value) {
        putFloat(BlockProperty.MARGIN, value);
    }

    /* transfer control methods */

    @Override
    public boolean hasFlag(ValueEnum feature) {
        return TrainChecks.canAccess(this, feature);
    }

    protected final void fireSideInfoChanged(TrainSequence oldValue) {
        queueListenerEvent(listener -> notifySideInfoChanged(oldValue, listener));
    }

    @Override
    public final SignalSource getRelay() {
        return getValue2(BlockProperty.RELAY, SignalSource.class);
    }

    @Override
    public final Booster getBooster() {
        return getValue2(BlockProperty.BOOSTER, Booster.class);
    }

    protected final void fireActivated() {
        queueListenerEvent(BaseTrackElement.this::notifyActivated);
    }

    // Controller bindings

    @Override
    public void attach(LocomotiveListener listener) {
        super.setController(listener);
    }

    // Signaling

    public final SignalAspect getSignalFor(TrackSide side) {
        // A side other than NEXT or PREV, such as NONE, reads as blocked.
        if (side.isNext())
            return getNextSignal();
        else if (side.isPrev())
            return getPrevSignal();
        else
            return SignalAspect.getBlocked();
    }

    // Requests

    @Override
    public final void setLocked(boolean value) {
        putBoolean(BlockProperty.ACTIVE, value);
    }

    @Override
    public final void setParent(Locomotive4 value) {
        // Only a controller can act on this request; with none attached the call does nothing.
        LocomotiveListener listener = getController();
        if (listener != null)
            listener.addReservation(this, value);
    }

    @Override
    public final boolean updateSideInfoWith(TrackItemListener updater) {
        boolean changed;
        TrainSequence oldValue, newValue;

        synchronized (this) {
            oldValue = sideInfo;
            // The updater computes the new sequence from the old one while the monitor is held, so
            // a slow updater delays getSequence, getConnection and every other synchronized access
            // to this block.
            if (changed = !(newValue = updater.apply(this, oldValue)).equals(oldValue))
                sideInfo = newValue;
        }

        // Order after a change: the subclass hook, then the updater's own onEvent callback, then
        // the queued listener event with the old value.
        if (changed) {
            onSideInfoChanged(oldValue, newValue);
            updater.onEvent(this);
            fireSideInfoChanged(oldValue);
        }

        return changed;
    }

    /**
     * Empty by default. It is called outside the monitor with both the old and the new sequence.
     */
    protected void onSideInfoChanged(TrainSequence oldValue, TrainSequence newValue) {}

    @Override
    public final void setLength(float value) {
        putFloat(BlockProperty.LENGTH, value);
    }

    public final ScheduledEntry getScheduledEntry(RollingStock source) {
        // Looks the source up in the connection set as read at this moment.
        return getConnection().find(source);
    }

    @Override
    public int getTypeCode() {
        return ItemIndexes.typeCodeOf(this);
    }

    @Override
    public final synchronized TrainSequence getSequence() {
        return sideInfo;
    }

    @Override
    public final boolean setStatus(BoosterState value) {
        // getAndSet returns the replaced value, so only one of two racing callers setting the same
        // status sees a change. The event carries the old status, for example UNKNOWN when the
        // first real status arrives.
        BoosterState old = status.getAndSet(value);
        boolean changed = old != value;
        if (changed) fireStatusChanged(old);
        return changed;
    }

    @Override
    public final BoosterState getStatus() {
        return status.get();
    }

    @Override
    public final boolean isSelectable() {
        // Checks only that the stored AddressChain is non-null, not that it holds any addresses.
        return getAddressChain() != null;
    }

    @Override
    public final Capability getCapability() {
        return getValue2(BlockProperty.TYPE, Capability.class);
    }

    @Override
    public final void setRelay(SignalSource relay) {
        putValue(BlockProperty.RELAY, relay);
    }

    @Override
    public final void setBlocked(boolean value) {
        // As with setParent, there is no effect without a controller; the flag goes to addRelease.
        LocomotiveListener listener = getController();
        if (listener != null)
            listener.addRelease(this, value);
    }

    @Override
    public final void setCapability(Capability type) {
        putValue(BlockProperty.TYPE, type);
    }

    @Override
    public final void setNextSideInfo(BlockSideInfo value) {
        putValue(BlockProperty.NEXT_SIDE_INFO, value);
    }

    @Override
    public final BlockDirection getDirection() {
        return getValue2(BlockProperty.DIRECTION, BlockDirection.class);
    }

    @Override
    public final void setDirection(BlockDirection direction) {
        putValue(BlockProperty.DIRECTION, direction);
    }

    @Override
    public final void requestStatus(BoosterState value) {
        LocomotiveListener listener = getController();
        // Same routing as requestEnabled: with no controller the status is set here, and otherwise
        // setBoosterState is called only when the status differs.
        if (listener == null)
            setStatus(value);
        else if (getStatus() != value)
            listener.setBoosterState(this, value);
    }

    @Override
    public final Accessory getAccessory() {
        return getValue2(BlockProperty.STATION, Accessory.class);
    }

    // actions

    @Override
    public boolean updateSignal(SignalAspect aspect, TrackSide side) {
        // matchesBits decides whether the old and new aspects count as different. The event
        // carries the replaced aspect, not the new one.
        SignalAspect previous = swapSignal(aspect, side);

        boolean changed = !previous.matchesBits(aspect);
        if (changed) fireSignalChanged(side, previous);
        return changed;
    }

    @Override
    public final void requestBlocked(boolean value) {
        // Forwarded to addAdjacentReservation and ignored without a controller.
        LocomotiveListener listener = getController();
        if (listener != null)
            listener.addAdjacentReservation(this, value);
    }

    @Override
    public final void setSlope(float value) {
        putFloat(BlockProperty.SLOPE, value);
    }

    // Generic compound methods

    public final void updateRoute(ScheduledEntry entry) {
        updateConnection(new Combiner<Locomotive4,EmptyAwareSet>() {
            @Override
            public EmptyAwareSet apply(Locomotive4 parent, EmptyAwareSet old) {
                return old.withItem(entry);
            }
        });
    }

    @Override
    public final boolean isElectrified() {
        return enabled.get();
    }

    @Override
    public final CrossingLocation getCrossing() {
        return getValue2(BlockProperty.CROSSING, CrossingLocation.class);
    }

    @Override
    public final void setGauge(Category value) {
        putValue(BlockProperty.GAUGE, value);
    }

    @Override
    public final void setStation(Accessory value) {
        putValue(BlockProperty.STATION, value);
    }

    @Override
    public final boolean updateSequence(TrackItemListener updater) {
        LocomotiveListener listener = getController();
        // Same routing as updateConnection: applied locally under the monitor without a
        // controller, and otherwise the result of the controller's updateTrains is returned.
        if (listener == null)
            return updateSideInfoWith(updater);
        else
            return listener.updateTrains(this, updater);
    }

    /** Conditional updates **/

    @Override
    public final void requestConnection(EmptyAwareSet value) {
        LocomotiveListener listener = getController();
        // Without a controller the set is stored only if it differs. With one, setWaits is called
        // only when Comparisons.equalObjects finds the current and requested sets different.
        if (listener == null)
            setConnectionIfChanged(value);
        else if (!Comparisons.equalObjects(getConnection(), value))
            listener.setWaits(this, value);
    }

    @Override
    public final AddressChain getAddressChain() {
        return getValue2(BlockProperty.ADDRESS, AddressChain.class);
    }

    /** update connections **/

    @Override
    public final boolean updateConnectionLocked(Combiner<Locomotive4,EmptyAwareSet> representation) {
        boolean changed;
        EmptyAwareSet oldValue;

        synchronized (this) {
            // The combiner receives this block and the current set and runs while holding the
            // monitor, so getConnection waits until it returns.
            EmptyAwareSet value = representation.apply(this, oldValue = connection);

            if (changed = !oldValue.equals(value))
                assignConnection(value);
        }

        // The event is queued after the lock is released and carries the replaced set; listeners
        // read the new one from getConnection.
        if (changed) fireConnectionChanged(oldValue);
        return changed;
    }

    @Override
    public final TrackNode getPrevNode() {
        return getLinks().getNode();
    }

    @Override
    public final BitEnumSet<BlockFlag> getItems() {
        // The stored value is read as a raw BitEnumSet, so its element type is not checked here.
        return getValue2(BlockProperty.OPTIONS, BitEnumSet.class);
    }

    @Override
    public final float getSpeed() {
        return getFloat(BlockProperty.MARGIN);
    }

    @Override
    public final VehicleKind getKind() {
        return VehicleKind.BLOCK;
    }

    @Override
    public final boolean isLocked() {
        return getBoolean(BlockProperty.ACTIVE);
    }

    @Override
    public final BlockSideInfo getLinks() {
        return getValue2(BlockProperty.PREV_SIDE_INFO, BlockSideInfo.class);
    }

    @Override
    public final void setFeedbacks(FeedbackSet2 value) {
        putValue(BlockProperty.FEEDBACKS, value);
    }

    @Override
    public final void setOptions(BitEnumSet<BlockFlag> value) {
        putValue(BlockProperty.OPTIONS, value);
    }

    @Override
    public final synchronized EmptyAwareSet getConnection() {
        return connection;
    }

    @Override
    public final boolean setConnectionIfChanged(EmptyAwareSet value) {
        boolean changed;
        EmptyAwareSet oldValue;

        synchronized (this) {
            // Example: with the current set EMPTY and value EMPTY, nothing is stored and no event
            // fires. Any unequal set is stored and the old one is reported.
            if (changed = !(oldValue = connection).equals(value))
                assignConnection(value);
        }

        if (changed) fireConnectionChanged(oldValue);
        return changed;
    }

    @Override
    public final Locomotive4 getParentTrack() {
        return getSignalState().getOwnerBlock();
    }

    @Override
    public final SignalAspect getPrevSignal() {
        return prevSignal.get();
    }

    @Override
    public final void setCrossing(CrossingLocation value) {
        putValue(BlockProperty.CROSSING, value);
    }

    @Override
    public final SignalAspect getNextSignal() {
        return nextSignal.get();
    }

    @Override
    public final float getLength() {
        return getFloat(BlockProperty.LENGTH);
    }

    @Override
    public final void setShuntDistance(float value) {
        putFloat(BlockProperty.SHUNT_DISTANCE, value);
    }

    // Miscelleneous actions

    @Override
    public boolean setEnabled(boolean value) {
        // compareAndSet(!value, value) succeeds only when the flag currently holds the opposite
        // value. Example: with the flag true, setEnabled(true) fails the swap, returns false and
        // queues no event, while setEnabled(false) succeeds and fires onActivated.
        boolean changed = enabled.compareAndSet(!value, value);
        if (changed) fireActivated();
        return changed;
    }

    public final TrackSide getFeedbackState() {
        // With no active train in the current sequence the block reports TrackSide.NONE; otherwise
        // it reports the active train's direction.
        TrainAssignment assignment = getSequence().getActiveTrain();
        return assignment != null ? assignment.getDirection() : TrackSide.NONE;
    }

}
