/*
 * Keeps the registry of trains (RollingStock) and carries out commands on them either remotely or
 * locally. Most command methods first call getClientSession(): when a session exists they only
 * send an event to its dispatcher, and otherwise they apply the change here through the
 * RouteManager, the ReservationManager from getSettings(), or the train's own setters. A local
 * change the train reports as real notifies the registered TrainVisitors. When an InfoServer has
 * connections, the same change is also pushed to its responder. add, addAll, remove and
 * createFromConfig change the registry inside synchronized(this) and do their notifying after
 * leaving it.
 */
package app.signal;

import app.layout.model2.Lockable;
import app.layout.model2.Locomotive;
import app.layout.model2.RouteView;
import app.io2.EventType;
import app.io2.Category;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.pathing.ReservationManager;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.VehicleControl;
import app.layout.model2.Direction;
import app.layout.model2.BlockReservation;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.TrackConnection;
import app.layout.model2.PropertyKey4;
import app.layout.model2.Train;
import app.event.listener.ObjectSet;
import app.event.listener.TrainVisitor;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * The abstract base class for rolling stock collections.
 */
public abstract class AbstractTrainCollection
        extends AbstractItemRegistry<RollingStock, PropertyKey4, TrainVisitor>
        implements Locomotive3, ObjectSet<RollingStock> {

    /**
     * The logger to use
     */
    private static final Logger LOG = Logger.getLogger(AbstractTrainCollection.class.getName());
    /**
     * The route manager.
     */
    private final RouteManager routes;

    /**
     * Constructor for concrete subclass.
     *
     * @param cmdStation the command station
     */
    public AbstractTrainCollection(ComponentProvider cmdStation) {
        super(cmdStation);
        // The route manager is built from the command station's auxiliary component. This
        // collection registers as its listener, and close removes that listener again before
        // shutdown.
        routes = new RouteManager(cmdStation.getAuxiliary());
        routes.addListener(this);
    }

    /**
     * Each visitX helper adapts one TrainVisitor callback to the lambda passed to forEachListener,
     * always naming this collection as the source.
     */
    private void visitMoved(RollingStock val, TrainVisitor visitor) {
        visitor.desiredSpeedChanged(this, val);
    }

    private void visitRouteState(RollingStock val, TrainVisitor visitor) {
        visitor.routeStateChanged(this, val);
    }

    private void visitAdded(RollingStock val, TrainVisitor visitor) {
        visitor.trainAdded(this, val);
    }

    private void visitRemoved(RollingStock val, TrainVisitor visitor) {
        visitor.trainRemoved(this, val);
    }

    private void visitChanged(TrainVisitor visitor) {
        visitor.trainsChanged(this);
    }

    /**
     * Only reorders the arguments for setSpeedLimit so that it fits the forEach over a route's
     * locomotive refs in setDesiredSpeed.
     */
    private void applyDesiredSpeed(float min, float max, LocomotiveRef ref) {
        setSpeedLimit(ref, min, max);
    }

    /**
     * Every item of the route must be an AbstractDirectedItem; any other Vehicle makes this cast
     * throw ClassCastException.
     */
    private void applyDirection(Direction direction, Vehicle item) {
        applyDirectionTo((AbstractDirectedItem<?>) item, direction);
    }

    /**
     * Nothing is sent while the target's decoder is inactive. A vehicle whose location is not
     * forward gets target.reverse(), so a car placed backwards in the consist still moves the same
     * way as the train.
     */
    private void applyDirectionTo(AbstractDirectedItem<?> item, Direction target) {
        RouteView transit = item.getTarget();
        if (transit.isDecoderActive()) {
            if (item.getLocation().isForward()) {
                transit.setDirection(target);
            } else {
                transit.setDirection(target.reverse());
            }
        }
    }

    /**
     * Locomotives whose decoder is inactive keep their old speed range.
     */
    private void setSpeedLimit(LocomotiveRef ref, float min, float max) {
        Train train = ref.getLocomotive();
        if (train.isDecoderActive()) {
            train.setRange(min, max);
        }
    }

    private void visitStepChanged(RollingStock val, TrainVisitor visitor) {
        visitor.stepChanged(this, val);
    }

    private void visitBlocks(RollingStock val, BlockReservation occupy, boolean posChange, TrainVisitor visitor) {
        visitor.blocksChanged(this, val, occupy, posChange);
    }

    private void visitDefinition(RollingStock val, PropertyKey4 key, Object value, TrainVisitor visitor) {
        visitor.definitionChanged(this, val, key, value);
    }

    /**
     * A remote stop sends only the train's name with STOP; a local stop cancels the train's route
     * in the route manager.
     */
    @Override
    public final void stop(RollingStock val) {
        ClientSession session = getClientSession();
        if (session != null) {
            session.getDispatcher().sendNameOnly(getItemType(), val.getName(), EventType.STOP);
        } else {
            routes.cancelRoute(val);
        }
    }

    /**
     * Replaces the whole content with the given collection. The parameter named rejected is the
     * incoming items, and the list named accepted collects those addInternal refused; that list is
     * released and returned.
     */
    @Override
    public final ImmutableList<RollingStock> addAll(Collection<RollingStock> rejected) {
        Collection<RollingStock> removed;
        List<RollingStock> accepted;
        // Snapshot, clear and re-add happen under one lock, so no other synchronized caller sees a
        // half-filled registry.
        synchronized (this) {
            ImmutableList<RollingStock> original = getSnapshot();
            clearAll();
            accepted = null;
            for (RollingStock v : rejected) {
                // A train that is taken gets this collection as its owner; a refused one skips
                // ownership and goes to the list instead.
                if (addInternal(v)) {
                    v.setOwner(this);
                    continue;
                }
                // The builder is only created on the first refused item. When every item is taken
                // it stays null.
                if (accepted == null) {
                    accepted = Builders.createBuilder();
                }
                accepted.add(v);
            }
            // What filterRegistered derives from the old snapshot is computed before the lock is
            // released, because the snapshot has to be compared with the new content.
            removed = filterRegistered(original);
        }
        // Releasing, notifying and deactivating run outside the lock, so listeners and the route
        // manager are never called while it is held.
        if (accepted != null) {
            releaseAll(accepted);
        }
        releaseAll(removed);
        // Replacing everything sends one trainsChanged notice and a full sendSetAll, not one
        // trainAdded or trainRemoved per item.
        notifyChanged();
        if (!removed.isEmpty()) {
            // Each train in the removed collection has its route deactivated, after the change
            // notice has gone out.
            for (RollingStock v : removed) {
                routes.deactivate(v);
            }
        }
        return ImmutableList.copyOf(accepted);
    }

    /**
     * The control value is always stored locally and then broadcast with CONTROL_CHANGED; no
     * TrainVisitor is called here.
     */
    @Override
    public final void setPosition(RollingStock val, VehicleControl control) {
        val.setControl(control);
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), val.getName(), EventType.CONTROL_CHANGED, control);
        }
    }

    /**
     * Removal goes by name, so a different object with the same name can be removed. The result is
     * true only when the removed object is the very instance passed in.
     */
    @Override
    public final boolean remove(RollingStock val) {
        RollingStock removed;
        synchronized (this) {
            removed = removeByName(val.getName());
        }
        if (removed != null) {
            // After the lock: the removed train is refreshed, listeners and clients are told, and
            // finally its route is deactivated.
            removed.refresh();
            notifyRemoved(val);
            routes.deactivate(removed);
        }
        return removed == val;
    }

    /**
     * Locally, setTarget first updates the train's own direction and notifies block listeners;
     * then each route item gets the direction, flipped where that item faces backwards.
     */
    @Override
    public final void setDirection(RollingStock val, Direction direction) {
        ClientSession session = getClientSession();
        if (session != null) {
            session.getDispatcher().sendValue(getItemType(), val.getName(), EventType.SET_DIRECTION, direction);
        } else {
            setTarget(val, direction);
            val.getRoute().forEachItem(item -> applyDirection(direction, item));
        }
    }

    /**
     * Listeners hear about the step only when applyActualSpeed reports a change, but connected
     * clients get STEP_CHANGED on every call.
     */
    @Override
    public final void setSpeed(RollingStock val, float speed) {
        boolean changed = val.applyActualSpeed(speed);
        if (changed) {
            notifyStepChanged(val);
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendFloatProperty(getItemType(), val.getName(), EventType.STEP_CHANGED, speed);
        }
    }

    /**
     * Remotely the whole reservation is sent with SET_BLOCKS; locally setAspect applies it and
     * notifies.
     */
    @Override
    public final void setBlocks(RollingStock val, BlockReservation reservation) {
        ClientSession session = getClientSession();
        if (session != null) {
            session.getDispatcher().sendTrainItem(val, EventType.SET_BLOCKS, reservation);
        } else {
            setAspect(val, reservation);
        }
    }

    /**
     * Stores the route info and broadcasts it; unlike onDone, no TrainVisitor is notified.
     */
    @Override
    public final void onInit(RollingStock val, RouteInfo mode) {
        val.changeRouteInfo(mode);
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendRouteInfo(getItemType(), val.getName(), mode);
        }
    }

    /**
     * Listeners get routeStateChanged only when changeRouteState reports a change; clients get
     * ROUTE_STATE_CHANGED every time.
     */
    @Override
    public final void onDone(RollingStock val, RouteState pattern) {
        boolean changed = val.changeRouteState(pattern);
        if (changed) {
            notifyRouteState(val);
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), val.getName(), EventType.ROUTE_STATE_CHANGED, pattern);
        }
    }

    @Override
    protected final Category getItemType() {
        return Category.TRAIN;
    }

    /**
     * Takes the snapshot before clearAll so that the removed trains can still be released. Routes
     * are stopped last, after the change notice.
     */
    @Override
    public final void clear() {
        ImmutableList<RollingStock> items = getSnapshot();
        clearAll();
        releaseAll(items);
        notifyChanged();
        routes.stopAll();
    }

    @Override
    public final void close() {
        // The listener is removed before shutdown, so events fired while the manager shuts down no
        // longer reach this collection.
        routes.removeListener(this);
        routes.shutdown();
        super.close();
    }

    /**
     * Returns null when the train's consist holds no blocks. Otherwise the route starts at the
     * consist's control block, and the same modifySignal flag shapes both the source connection
     * and the route.
     */
    @Override
    public final Locomotive createSession(RollingStock val, TrackConnection vehicle, VehicleControl trigger, boolean modifySignal) {
        BlockReservation anyOccupy = val.getConsist();
        if (anyOccupy.isNoBlocks()) {
            return null;
        }
        TrackConnection source = TrackConnection.ofRouting(anyOccupy.getControl(), modifySignal);
        return routes.createRoute(val, source, vehicle, trigger, modifySignal);
    }

    /**
     * Remotely only min is sent with SET_DESIRED_SPEED. Locally applySpeed stores the range on the
     * train, then each locomotive ref of the route gets it where its decoder is active.
     */
    @Override
    public final void setDesiredSpeed(RollingStock val, float min, float max) {
        ClientSession session = getClientSession();
        if (session != null) {
            session.getDispatcher().sendFloatProperty(getItemType(),
                    val.getName(), EventType.SET_DESIRED_SPEED, min);
        } else {
            applySpeed(val, min, max);
            val.getRoute().getLocomotiveRefs().forEach(ref -> applyDesiredSpeed(min, max, ref));
        }
    }

    @Override
    public final void applyAction(RollingStock val, TrainBlockChange action, Locomotive4 item, VehicleControl automatic) {
        ClientSession session = getClientSession();
        // Remotely, each block change maps one to one onto an EventType, except SHUNT_TO and
        // ROUTE_TO, which share ROUTE_TO and carry flags.
        if (session != null) {
            SwitchBoardStreamer output = session.getDispatcher();
            EventType eventType;
            switch (action) {
                case ADD_RESERVATION:
                    eventType = EventType.ADD_RESERVATION;
                    break;
                case ADD_RELEASE:
                    eventType = EventType.ADD_RELEASE;
                    break;
                case REMOVE_RESERVATION:
                    eventType = EventType.REMOVE_RESERVATION;
                    break;
                case REMOVE_RELEASE:
                    eventType = EventType.REMOVE_RELEASE;
                    break;
                case REMOVE_BLOCK:
                    eventType = EventType.REMOVE_BLOCK;
                    break;
                case SET_TO:
                    eventType = EventType.SET_TO;
                    break;
                case SHUNT_TO:
                case ROUTE_TO:
                    boolean modifySignal = action == TrainBlockChange.SHUNT_TO;
                    // upper bits carry the control value, the lowest bit marks shunting
                    int flags = (2 - automatic.getValue()) << 4 | (modifySignal ? 1 : 0);
                    output.sendTrainBlock(val, EventType.ROUTE_TO, item, flags);
                    return;
                // Any other action returns without sending anything.
                default:
                    return;
            }
            output.sendTrainBlock(val, eventType, item, null);
        } else {
            // Locally, every case works on the train's current consist, read once before the
            // switch.
            ReservationManager resMan = getSettings();
            BlockReservation anyOccupy = val.getConsist();
            switch (action) {
                case ADD_RESERVATION:
                    // With no item, or an item already in the consist, a reservation is made at
                    // the entry. A new item is claimed from the consist's tail, but only when the
                    // consist has blocks; otherwise nothing happens.
                    if (item == null || anyOccupy.contains(item)) {
                        resMan.reserveEntry(val);
                        break;
                    } else {
                        if (!anyOccupy.isNoBlocks()) {
                            resMan.tryClaimBlock(val, anyOccupy.getTail(), item);
                        }
                    }
                    break;
                case ADD_RELEASE:
                    // An item outside the consist is ignored. With no item, or an item in the
                    // consist, the back route is reserved.
                    if (item != null && !anyOccupy.contains(item)) {
                        break;
                    }
                    resMan.reserveBackRoute(val);
                    break;
                case REMOVE_RESERVATION:
                    if (anyOccupy.hasReserved()) {
                        ImmutableList<Locomotive4> reserved = anyOccupy.getReserved();
                        // With no item, only the last reserved block is released. With an item,
                        // releasePrecedingBlocks gets the whole reserved list and that item.
                        if (item == null) {
                            item = reserved.last();
                            resMan.releaseReservation(item, val);
                        } else {
                            resMan.releasePrecedingBlocks(reserved, val, item);
                        }
                    }
                    break;
                case REMOVE_RELEASE:
                    if (anyOccupy.hasRelease()) {
                        ImmutableList<Locomotive4> reserved = anyOccupy.getRelease();
                        // Same rule as REMOVE_RESERVATION, but applied to the release list.
                        if (item == null) {
                            item = reserved.last();
                            resMan.releaseReservation(item, val);
                        } else {
                            resMan.releasePrecedingBlocks(reserved, val, item);
                        }
                    }
                    break;
                case REMOVE_BLOCK:
                    // Releases exactly one block, picked in this order: the tail if anything is
                    // reserved, else the head if a release exists, else the control block. An
                    // empty consist releases nothing.
                    if (anyOccupy.hasReserved()) {
                        item = anyOccupy.getTail();
                        resMan.releaseReservation(item, val);
                        break;
                    }
                    if (anyOccupy.hasRelease()) {
                        item = anyOccupy.getHead();
                        resMan.releaseReservation(item, val);
                        break;
                    }
                    if (!anyOccupy.isNoBlocks()) {
                        item = anyOccupy.getControl();
                        resMan.releaseReservation(item, val);
                        break;
                    }
                    break;
                case SET_TO:
                    // Passes the given item through to clearRoute, without checking it for null.
                    resMan.clearRoute(item, val);
                    break;
                case SHUNT_TO:
                case ROUTE_TO:
                    // A train without blocks has no start point, so no route is built.
                    if (anyOccupy.isNoBlocks()) {
                        break;
                    }
                    // Both ends are built with the same shunting flag. The route goes from the
                    // consist's control block to the given item.
                    TrackConnection source = TrackConnection.ofRouting(anyOccupy.getControl(), action == TrainBlockChange.SHUNT_TO);
                    TrackConnection target = TrackConnection.ofRouting(item, action == TrainBlockChange.SHUNT_TO);
                    routes.createRoute(val, source, target, automatic, action == TrainBlockChange.SHUNT_TO);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void start(RollingStock val, VehicleControl automatic) {
        ClientSession session = getClientSession();
        if (session != null) {
            session.getDispatcher().sendValue(getItemType(),
                    val.getName(), EventType.START, automatic);
        } else {
            // Locally, the route is started towards the locomotive taken from the train's
            // schedule.
            routes.startRoute(val, val.getSchedule().getLocomotive(), automatic);
        }
    }

    @Override
    public final void setControlSafe(RollingStock val, VehicleControl control) {
        ClientSession session = getClientSession();
        if (session != null) {
            // Locally, this ends in setPosition, which stores the value and broadcasts it.
            session.getDispatcher().sendValue(getItemType(), val.getName(), EventType.SET_CONTROL, control);
        } else {
            setPosition(val, control);
        }
    }

    @Override
    public final boolean add(RollingStock val) {
        boolean added;
        synchronized (this) {
            // Ownership is set under the same lock as the insert. The trainAdded notice is sent
            // only after the lock is left, and only if the insert succeeded.
            added = addInternal(val);
            if (added) {
                val.setOwner(this);
            }
        }
        if (added) {
            notifyAdded(val);
        }
        return added;
    }

    @Override
    public final void setEnabled(boolean toggled) {
        // Only switches the route manager on or off; the registry itself is left as it is.
        routes.setRunning(toggled);
    }

    // strips a "~" suffix before making the name unique
    public final String getBaseName(String name) {
        // Only the text after the last "~" is dropped. For example, "A~B~C" gives index 3, and
        // uniqueName gets "A~B"; a name without "~" is passed in whole.
        int index = name.lastIndexOf("~");
        if (index < 0) {
            return uniqueName(name, "~");
        }
        return uniqueName(name.substring(0, index), "~");
    }

    /**
     * Shared by setDesiredSpeed and setDelay. Listeners hear about the change only when
     * setDesiredSpeed reports one, while clients always get DESIRED_SPEED_CHANGED carrying min.
     */
    public final void applySpeed(RollingStock val, float min, float max) {
        boolean changed = val.setDesiredSpeed(min, max);
        if (changed) {
            notifyMoved(val);
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendFloatProperty(getItemType(), val.getName(), EventType.DESIRED_SPEED_CHANGED, min);
        }
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     */
    protected final void notifyStepChanged(RollingStock val) {
        forEachListener(visitor -> visitStepChanged(val, visitor));
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     * @param ok the previous blocks
     * @param posChange true if the change came from a direction change
     */
    protected final void notifyBlocksChanged(RollingStock val, BlockReservation ok, boolean posChange) {
        forEachListener(visitor -> visitBlocks(val, ok, posChange, visitor));
    }

    @Override
    protected final void onDefinitionChanged(RollingStock val, PropertyKey4 key, Object value) {
        // Goes through notifyListeners, unlike the other notifications in this class, which use
        // forEachListener.
        notifyListeners(visitor -> visitDefinition(val, key, value, visitor));
        LOG.finer("Train definition changed.");
    }

    @Override
    public final void setReservationSafe(RollingStock val, RouteInfo mode) {
        // Has no remote branch: the route info is always stored locally and broadcast through
        // onInit.
        onInit(val, mode);
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     */
    protected final void notifyMoved(RollingStock val) {
        forEachListener(visitor -> visitMoved(val, visitor));
    }

    @Override
    public final void finish(RollingStock val) {
        ClientSession session = getClientSession();
        if (session != null) {
            // Remotely only the name is sent with FINISH; locally the train's route is activated.
            session.getDispatcher().sendNameOnly(getItemType(), val.getName(), EventType.FINISH);
        } else {
            routes.activate(val);
        }
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     */
    protected final void notifyRouteState(RollingStock val) {
        forEachListener(visitor -> visitRouteState(val, visitor));
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     */
    protected final void notifyAdded(RollingStock val) {
        // Listeners are called first, then connected clients get the added train.
        forEachListener(visitor -> visitAdded(val, visitor));
        LOG.finer("Train added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendAdd(getItemType(), val);
        }
    }

    /**
     * Notifies the observers
     *
     * @param val the train
     */
    protected final void notifyRemoved(RollingStock val) {
        forEachListener(visitor -> visitRemoved(val, visitor));
        LOG.finer("Train removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendRemove(getItemType(), val);
        }
    }

    @Override
    public final String toString() {
        return "Trains";
    }

    @Override
    public final void setAspect(RollingStock val, BlockReservation reservation) {
        // The consist is read before applyConsist is called, so the value passed matches the
        // previous-blocks parameter. posChange is false here.
        BlockReservation anyOccupy = val.getConsist();
        if (val.applyConsist(reservation)) {
            notifyBlocksChanged(val, anyOccupy, false);
        }
        // The broadcast goes out even when applyConsist reports no change, so clients see every
        // requested reservation.
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendTrainItem(val, EventType.BLOCKS_CHANGED, reservation);
        }
    }

    /**
     * Notifies the observers
     */
    protected final void notifyChanged() {
        forEachListener(visitor -> visitChanged(visitor));
        LOG.finer("Trains changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendSetAll(getItemType(), this);
        }
    }

    @Override
    public final void setTarget(RollingStock val, Direction direction) {
        // Same order as setAspect: the old consist is captured before applyDirection. posChange is true
        // because the change comes from a direction.
        BlockReservation anyOccupy = val.getConsist();
        if (val.applyDirection(direction)) {
            notifyBlocksChanged(val, anyOccupy, true);
        }
        // As in setAspect, DIRECTION_CHANGED is sent whether or not the direction actually
        // changed.
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), val.getName(), EventType.DIRECTION_CHANGED, direction);
        }
    }

    @Override
    public final void setDelay(RollingStock val, float setDelay) {
        // The delay value becomes the minimum desired speed, and Float.NaN is passed as the
        // maximum.
        applySpeed(val, setDelay, Float.NaN);
    }

    @Override
    public RollingStock createFromConfig(Lockable config) {
        RollingStock railcar;
        synchronized (this) {
            // The unique name is made and the train inserted under the same lock. Ownership is set
            // only if addInternal accepts the train, and notifyAdded runs after the lock is left.
            railcar = createSignal(getBaseName(config.getName()), config.getDescription(), config.isLocked());
            if (addInternal(railcar)) {
                railcar.setOwner(this);
            }
        }
        notifyAdded(railcar);
        return railcar;
    }
}
