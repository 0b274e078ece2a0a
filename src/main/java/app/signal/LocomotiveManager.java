/*
 * A registry of Train objects that either forwards each control request to a remote client session
 * or carries it out locally and echoes the result to info-server connections. When
 * getClientSession() returns a session, the setters send the request through its dispatcher and
 * change nothing locally. Otherwise a command object is first offered to LocoUtils.reserveRoute,
 * and the matching apply method runs only when that returns false. The apply methods change the
 * Train and then, when an InfoServer with connections exists, send the new value. byVehicle groups
 * trains into one BoundedQueue per Accessory; registration, removal and reset keep those queues'
 * listeners in step.
 */
package app.signal;

import app.event.listener.LocomotiveObserver;
import app.layout.model2.ControlType;
import app.layout.model2.FunctionSet;
import app.layout.model2.Train;
import app.loco.command.DecoderStepCommand;
import app.loco.command.DirectionCommand;
import app.loco.command.FunctionCommand;
import app.loco.command.FunctionPropertyCommand;
import app.loco.command.RegisterWrite;
import app.loco.command.ReleaseCommand;
import app.loco.command.StepDirection;
import app.loco.command.VehicleOnlyCommand;
import app.station.Accessory;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Odometer;
import app.layout.model2.RollingStock;
import app.layout.model2.Train2;
import app.layout.model2.Direction;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;
import app.io2.Category;
import app.io2.EventType;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public abstract class LocomotiveManager extends AbstractItemRegistry<Train, LocomotiveProperty, LocomotiveObserver> implements TrackRouteListener {

    private static final Logger LOG = Logger.getLogger(LocomotiveManager.class.getName());

    /**
     * Creates a BoundedQueue for each Accessory that supports vehicles; it is attached in open,
     * detached in close, and cleared by refresh and resetAll.
     */
    private final AbstractItemHandler<Train, BoundedQueue<Train>> byVehicle = new AbstractItemHandler<Train, BoundedQueue<Train>>(ControlType.VEHICLES, this) {
        @Override
        protected BoundedQueue<Train> createItem(Accessory handler) {
            return new BoundedQueue<>(handler);
        }
    };

    public LocomotiveManager(ComponentProvider registry) {
        super(registry, 128);
    }

    // ================================================================
    // Listener lambda helpers
    // ================================================================

    private void fireDefinitionChanged(Train vehicle, LocomotiveProperty key, Object val, LocomotiveObserver lis) {
        // The fire helpers are called from notifyListeners lambdas, and each one passes this
        // registry as the event source.
        lis.onDefinitionChanged(this, vehicle, key, val);
    }

    private void fireAdded(Train loco, LocomotiveObserver lis) {
        lis.onAdded(this, loco);
    }

    private void fireRemoved(Train loco, LocomotiveObserver lis) {
        lis.onRemoved(this, loco);
    }

    private void fireChanged(LocomotiveObserver lis) {
        lis.onChanged(this);
    }

    /**
     * Runs for each consist member. It sends a step only to members that are moving and are not
     * the train being driven, converting the shared length into that member's own notch. For
     * example, driving A to step 40 gives val = getLengthAt(A, 40), and a moving member B then
     * gets getNotchForPosition(B, val).
     */
    private void applyFunctionSpeed(Train vehicle, float step, LocomotiveRef fun) {
        if (fun.isMoving()) {
            Train loco = fun.getLocomotive();
            // The driven train is skipped because setDecoderStep has already stepped it through
            // notifyStep.
            if (loco != vehicle) {
                int st = SpeedScale.getNotchForPosition(loco, step);
                this.notifyStep(loco, st);
            }
        }
    }

    // ================================================================
    // Early big methods
    // ================================================================

    private final void requestConsist(Train vehicle) {
        // Acts only for a locked vehicle with no client session. It also needs an interface where
        // both the interface and its behavior support VEHICLES; any failed check silently does
        // nothing.
        if (vehicle.isLocked() && this.getClientSession() == null) {
            Accessory handler = vehicle.getInterface();
            if (handler != null) {
                ControlType ob = ControlType.VEHICLES;
                if (handler.isSupported(ob)) {
                    if (handler.getBehavior().isSupported(ob)) {
                        handler.setObserver(new VehicleOnlyCommand(vehicle));
                    }
                }
            }
        }
    }

    private void notifyStep(Train loco, int st) {
        // reserveRoute gets the command first; a false return means it was not taken, so the step
        // is applied and echoed directly.
        if (!LocoUtils.reserveRoute(new DecoderStepCommand<>(loco, st))) {
            this.applyDecoderStep(loco, st);
        }
    }

    private void notifyDirection(Train loco, Direction direction) {
        if (!LocoUtils.reserveRoute(new DirectionCommand<>(loco, direction))) {
            this.applyDirection(loco, direction);
        }
    }

    private void notifyStepDirection(Train elem, int stepValue, Direction direction) {
        StepDirection<Train> r = new StepDirection<>(elem, stepValue, direction);
        if (!LocoUtils.reserveRoute(r)) {
            this.applyStepDirection(elem, stepValue, direction);
        }
    }

    /**
     * Synchronized on the registry. Only a successful addInternal sets this registry as the
     * vehicle's config and subscribes the vehicle to its queue, so a rejected vehicle is left
     * untouched.
     */
    private synchronized boolean addLocomotive(Train vehicle) {
        boolean ok = this.addInternal(vehicle);
        if (ok) {
            vehicle.setConfig(this);
            // add listener to BoundedQueue
            ItemAddressControl handler = this.getVehicleHandler(vehicle);
            // No queue may be found for the vehicle, in which case no listener is added.
            if (handler != null) {
                handler.addListener(vehicle);
            }
        }
        return ok;
    }

    public final BoundedQueue<Train> getVehicleHandler(Train loco) {
        return this.byVehicle.findHandler(loco);
    }

    @Override
    public final void assignInterface(Accessory handler, Train vehicle) {
        // Passes the vehicle to byVehicle under the given interface so that getVehicleHandler
        // finds the matching queue.
        this.byVehicle.updateOwnership(handler, vehicle);
    }

    @Override
    public final ImmutableList<Train> addAll(Collection<Train> elements) {
        // Replaces the whole content. Under the lock it takes a snapshot, resets everything, adds
        // each element and computes fresh from the snapshot. The releases and the change event run
        // after the lock is released, and the rejected elements are returned.
        List<Train> failures = null;
        ImmutableList<Train> fresh;
        synchronized (this) {
            // Collect existing locomotives
            ImmutableList<Train> existing = this.getSnapshot();
            // reset locomotives
            this.resetAll(existing);
            // add all
            for (Train elem : elements) {
                if (!this.addLocomotive(elem)) {
                    if (failures == null) {
                        // The builder is created lazily, so the case with no failures allocates
                        // nothing.
                        failures = Builders.createBuilder();
                    }
                    failures.add(elem);
                }
            }
            fresh = this.filterRegistered(existing);
        }
        // There were failures
        if (failures != null) {
            // Release locomotives that could not be added.
            this.releaseAll(failures);
        }
        // Outside the synchronized block, so releasing and notifying listeners happen without
        // holding the registry lock.
        this.releaseAll(fresh);
        this.fireChangedEvent();
        // return failures
        return ImmutableList.copyOf(failures);
    }

    @Override
    public final void updatePosition(Train vehicle, double speed, long distance, boolean active) {
        // Clients are notified only when applyTarget reports a change.
        if (vehicle.applyTarget(speed, distance, active)) {
            // Every local change in this class is echoed only when an InfoServer exists and
            // reports connections; otherwise the change stays silent.
            InfoServer server = this.getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendLocationData(vehicle, vehicle.getPosition());
            }
        }
    }

    @Override
    public final void updateOdometer(Train vehicle, Odometer meter) {
        // Clients are notified only when applyPosition reports a change.
        if (vehicle.applyPosition(meter)) {
            InfoServer server = this.getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendLocationData(vehicle, meter);
            }
        }
    }

    // ================================================================
    // CLIENT
    // ================================================================

    @Override
    public final void onEnd(Train vehicle) {
        // Remotely, only the name is sent with RELEASE. Locally, the ReleaseCommand is offered to
        // reserveRoute and its result is ignored, so there is no direct fallback.
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendNameOnly(getItemType(), vehicle.getName(), EventType.RELEASE);
        }
        else {
            LocoUtils.reserveRoute(new ReleaseCommand<>(vehicle));
        }
    }

    @Override
    public final boolean remove(Train vehicle) {
        boolean result;
        synchronized (this) {
            Train removed;
            synchronized (this) {
                // Lookup is by name, so a different Train object with the same name is also
                // removed and detached from its queue.
                removed = this.removeByName(vehicle.getName());
                if (removed != null) {
                    // remove listener from BoundedQueue
                    ItemAddressControl handler = this.getVehicleHandler(removed);
                    if (handler != null) {
                        handler.removeListener(removed);
                    }
                }
            }
            // removed
            if (removed != null) {
                // The stored instance is refreshed, but the removal event reports the vehicle that
                // was passed in.
                removed.refresh();
                this.fireRemovedEvent(vehicle);
            }
            // check whether removed was equal to the passed initially vehicle!
            result = removed == vehicle;
        }
        return result;
    }

    @Override
    public final void setDecoderStep(Train vehicle, int stepValue) {
        // Remote sessions receive only the raw step. Locally the driven train is stepped first,
        // and then, for a consist with more than one locomotive, its step is converted to a length
        // that the other moving members follow.
        ClientSession client = this.getClientSession();
        if (client != null) {
            // Send request global over the clients
            client.getDispatcher().sendIntValue(getItemType(), vehicle.getName(), EventType.SET_DECODER_STEP, stepValue);
        }
        else {
            // set locally
            this.notifyStep(vehicle, stepValue);
            // Retrieve rolling stock
            RollingStock rollingStock = vehicle.getTrain();
            // A train without rolling stock is stepped alone.
            if (rollingStock != null) {
                // Retrieve route
                Train2 route = rollingStock.getRoute();
                // Only if an multi locomotive route
                if (route.getLocomotiveCount() > 1) {
                    // Read length for speed step
                    float val = SpeedScale.getLengthAt(vehicle, stepValue);
                    // And apply on all other locomotives
                    route.getLocomotives().forEach(a -> this.applyFunctionSpeed(vehicle, val, a));
                }
            }
        }
    }

    @Override
    public final void setDirection(Train vehicle, Direction direction) {
        // On the local path a moving train is stopped before its direction is requested.
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendValue(getItemType(), vehicle.getName(), EventType.SET_DIRECTION, direction);
        }
        else {
            // Stop the locomotive first
            if (vehicle.getSpeed() > 0f || vehicle.getSpeedStep() > 0) {
                // Zeroes both the desired speed and the step speed; a train already standing skips
                // this.
                this.setSpeedInternal(vehicle, 0f, 0f);
            }
            // Request direction change
            this.notifyDirection(vehicle, direction);
        }
    }

    @Override
    public final void setFunction(Train vehicle, int index, boolean active) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendIntBool(getItemType(), vehicle.getName(), EventType.SET_FUNCTION, index, active);
        }
        else {
            // Same pattern as notifyStep: applyFunction runs only when reserveRoute returns false.
            if (!LocoUtils.reserveRoute(new FunctionCommand<>(vehicle, index, active))) {
                this.applyFunction(vehicle, index, active);
            }
        }
    }

    @Override
    public final void setFunctions(Train vehicle, FunctionSet functions) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendValueItem(getItemType(), vehicle.getName(), EventType.SET_FUNCTIONS, functions);
        }
        else {
            // The whole function set is offered to reserveRoute as one command.
            if (!LocoUtils.reserveRoute(new FunctionPropertyCommand<>(vehicle, functions))) {
                this.applyFunctions(vehicle, functions);
            }
        }
    }

    @Override
    public final ImmutableList<BoundedQueue<Train>> getQueues() {
        // Returns the queues that byVehicle currently holds, one per interface.
        return this.byVehicle.getItems();
    }

    @Override
    public final void setStepDirection(Train element, int stepValue, Direction direction) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            // Step and direction travel together in a single message to the session.
            client.getDispatcher().sendVehicleSetting(element, stepValue, direction);
        }
        else {
            this.notifyStepDirection(element, stepValue, direction);
        }
    }

    // ================================================================
    // LOCOMOTIVE
    // ================================================================

    @Override
    public final void applyStepDirection(Train element, int stepValue, Direction direction) {
        // Step is changed before direction, and clients then receive both values in one
        // sendDecoderData message.
        element.changeDecoderStep(stepValue);
        element.changeDirection(direction);
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendDecoderData(element, stepValue, direction);
        }
    }

    // ================================================================
    // KEY
    // ================================================================

    @Override
    public final void updateRange(Accessory handler, int index, int start, int end) {
        // Listeners are told first and clients second. Only for an index above zero are the limits
        // also pushed to trains: with index 2, start 10 and end 100, every train that any queue
        // returns for index 2 gets setLimitsFromLayout(10, 100). Index 0 or below only notifies.
        this.notifyListeners(lis -> lis.onRangeChanged(handler, index, start, end));
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendConfigured(getItemType(), handler, index, start, end);
        }
        if (index > 0) {
            ImmutableList<BoundedQueue<Train>> queues = this.getQueues();
            for (BoundedQueue<Train> queue : queues) {
                for (Train train : queue.getItemsAt(index)) {
                    train.setLimitsFromLayout(start, end);
                }
            }
        }
    }

    @Override
    protected final Category getItemType() {
        return Category.LOCOMOTIVE;
    }

    @Override
    public final BoundedQueue<Train> forOwner(Accessory handler) {
        // Looks up the queue that belongs to the given interface.
        return this.byVehicle.findItem(handler);
    }

    /**
     * Not synchronized, unlike addAll; it clears and releases everything and adds nothing back.
     */
    @Override
    public final void clear() {
        // Collect existing locomotives
        ImmutableList<Train> existing = this.getSnapshot();
        // reset locomotives
        this.resetAll(existing);
        // release them
        this.releaseAll(existing);
        // content changed event
        this.fireChangedEvent();
    }

    // ================================================================
    // METHODS
    // ================================================================

    @Override
    public void close() {
        // Detaches before the base closes, the reverse of open's order.
        this.byVehicle.detach();
        super.close();
    }

    @Override
    public void open() {
        // Attached when the layout starts (BlockManager's order), so the interfaces the load adds get their queues.
        super.open();
        this.byVehicle.attach();
    }

    @Override
    public void refresh() {
        // Queues are cleared after the base refresh.
        super.refresh();
        this.byVehicle.clearItems();
    }

    @Override
    public final boolean add(Train vehicle) {
        // On success, listeners and clients are told and a consist request may follow; a rejected
        // vehicle instead produces a removal event.
        boolean result = this.addLocomotive(vehicle);
        if (result) {
            notifyAdded(vehicle);
        }
        else {
            fireRemovedEvent(vehicle);
        }
        return result;
    }

    @Override
    public final void updateAddresses(AddressChain address, Train vehicle) {
        // handleUpdate receives both the new chain and the chain the vehicle currently reports.
        this.byVehicle.handleUpdate(address, vehicle.getAddressChain(), vehicle);
    }

    @Override
    public final void onTimingChanged(Train loco, double speed, long distance) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendTotal(loco, speed, distance);
        }
        else {
            // Local timing changes always go to updatePosition with active set to false.
            this.updatePosition(loco, speed, distance, false);
        }
    }

    /**
     * Clears registry entries and all queues without firing any event; addAll and clear send the
     * change event afterwards.
     */
    protected final void resetAll(ImmutableList<Train> items) {
        this.clearAll();
        this.byVehicle.clearItems();
    }

    @Override
    public final void setMovement(Train vehicle, Accessory handler, Address3 address, Register register, CvValue value) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendConfigItem(getItemType(), vehicle.getName(), handler, address, register, value);
        }
        else if (handler.isSupported(ControlType.VEHICLES)) {
            // Locally, the write goes to the interface only if it supports VEHICLES; otherwise the
            // request is dropped without notice.
            handler.setObserver(new RegisterWrite<>(vehicle, address, register, value));
        }
    }

    @Override
    public final void handle(Train vehicle) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            client.getDispatcher().sendNamedItem(getItemType(), vehicle);
        }
        else {
            // Locally, the train is looked up or created in the editor's current layout.
            LocoUtils.findOrCreateLoc(vehicle, this.getEditor().getLayout());
        }
    }

    @Override
    public final void updateLimits(Train vehicle, int min, int max) {
        // Clients hear of new limits only when setLimits reports a change.
        if (vehicle.setLimits(min, max)) {
            InfoServer server = this.getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendDecoderInterface(vehicle, min, max);
            }
        }
    }

    @Override
    public final void applyDecoderStep(Train vehicle, int stepValue) {
        // Called directly or through notifyStep after reserveRoute declines the command; in both
        // cases the train is changed before clients are told.
        vehicle.changeDecoderStep(stepValue);
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendIntValue(getItemType(), vehicle.getName(), EventType.STEP_CHANGED, stepValue);
        }
    }

    @Override
    public final void onPosition(Train loco, float offset, float step) {
        ClientSession client = this.getClientSession();
        if (client != null) {
            // Remotely, only the offset is sent as the desired speed; the step value is not passed
            // on.
            client.getDispatcher().sendFloatProperty(getItemType(), loco.getName(), EventType.SET_DESIRED_SPEED, offset);
        }
        else {
            this.setSpeedInternal(loco, offset, step);
        }
    }

    @Override
    public final void setDesiredSpeed(Train loco, float val) {
        // Unlike onPosition, this passes Float.NaN as the step speed and never checks for a client
        // session.
        this.setSpeedInternal(loco, val, Float.NaN);
    }

    /**
     * Applies the speeds locally whatever the client session. Clients receive only newSpeed, not
     * the step speed.
     */
    public final void setSpeedInternal(Train loco, float newSpeed, float newStepSpeed) {
        // Change active
        loco.setDesiredSpeed(newSpeed, newStepSpeed);
        // Send response
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendFloatProperty(getItemType(), loco.getName(), EventType.DESIRED_SPEED_CHANGED, newSpeed);
        }
    }

    @Override
    public final void applyDirection(Train vehicle, Direction direction) {
        // Notify locomotive
        vehicle.changeDirection(direction);
        // Send response
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), vehicle.getName(), EventType.DIRECTION_CHANGED, direction);
        }
    }

    @Override
    public final String toString() {
        return "Locomotives";
    }

    @Override
    protected final void onDefinitionChanged(Train vehicle, LocomotiveProperty key, Object val) {
        // Listeners run first. A change of ACTIVE then triggers a consist request, which acts only
        // for a locked vehicle without a client session.
        this.notifyListeners(lis -> fireDefinitionChanged(vehicle, key, val, lis));
        if (key == LocomotiveProperty.ACTIVE) {
            this.requestConsist(vehicle);
        }
        LOG.finer("Locomotive definition changed.");
    }

    public final void notifyAdded(Train loco) {
        // Listeners are told first, then clients receive the full item, and the consist request
        // comes last.
        this.notifyListeners(lis -> fireAdded(loco, lis));
        LOG.finer("Locomotive added.");
        // Send response to client(s)
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendItem(getItemType(), loco.getName(), EventType.ADD, loco);
        }
        this.requestConsist(loco);
    }

    protected final void fireRemovedEvent(Train loco) {
        // Clients receive only the name, since the item may already have left the registry.
        this.notifyListeners(lis -> fireRemoved(loco, lis));
        LOG.finer("Locomotive removed.");
        // Send response to client(s)
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendNameOnly(getItemType(), loco.getName(), EventType.REMOVE);
        }
    }

    protected final void fireChangedEvent() {
        // Clients receive the whole registry through sendSetAll rather than a single change.
        this.notifyListeners(lis -> fireChanged(lis));
        LOG.finer("Locomotives changed.");
        // Send response to client(s)
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendSetAll(getItemType(), this);
        }
    }

    @Override
    public final void applyFunction(Train loco, int index, boolean newActive) {
        // Change active
        loco.setFunction(index, newActive);
        // Send response
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            FunctionSet functions = loco.getFunctions();
            // The echoed value is read back from the train's function set rather than taken from
            // newActive, so clients see the state actually stored.
            server.getResponder().sendIntBool(getItemType(), loco.getName(), EventType.FUNCTION_CHANGED, index, functions.get(index));
        }
    }

    @Override
    public final void applyFunctions(Train vehicle, FunctionSet newFunctions) {
        // Set Functions
        vehicle.setFunctionState(newFunctions);
        // send to connected clients
        InfoServer server = this.getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValueItem(getItemType(), vehicle.getName(), EventType.FUNCTIONS_CHANGED, newFunctions);
        }
    }

}
