/*
 * Keeps the registry of cars and turns each control request into one of three actions. With a
 * client session the request is only forwarded to the remote end. Otherwise a car with an
 * interface accessory gets a command object posted to that accessory, and a car without one is
 * changed at once by the matching apply method. Each apply method updates the car and then pushes
 * the change to the info server's clients. Cars are also grouped into one queue per accessory by
 * the vehicle handler. The route dispatcher calls back into this registry only between open and
 * close.
 */
package app.signal;

import app.loco.command.DecoderStepCommand;
import app.loco.command.DirectionCommand;
import app.loco.command.FunctionCommand;
import app.loco.command.FunctionPropertyCommand;
import app.loco.command.StepDirection;
import app.loco.command.RegisterWrite;
import app.station.Accessory;
import app.layout.model2.LaneReservation;
import app.layout.model2.AddressChain;
import app.layout.model2.Register;
import app.layout.model2.CvValue;
import app.layout.model2.Address3;
import app.io2.EventType;
import app.io2.Category;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.layout.model2.VehicleControl;
import app.layout.model2.CarType;
import app.layout.model2.Direction;
import app.layout.model2.TrackPiece2;
import app.layout.model2.PropertyKey5;
import app.event.listener.ObjectSet;
import app.event.listener.CarListener;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;
import app.layout.model2.FunctionSet;
import app.layout.model2.Odometer;
import app.layout.model2.ControlType;
import app.layout.model2.TaskScheduler;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class {@code CarScheduler} manages {@link TrackPiece2} objects.
 */
public class CarScheduler extends AbstractItemRegistry<TrackPiece2, PropertyKey5, CarListener>
        implements RelayListener, ObjectSet<TrackPiece2> {

    private static final Logger LOG = Logger.getLogger(CarScheduler.class.getName());

    /**
     * Named thread scheduler handed out by getScheduler; close shuts it down.
     */
    private final TaskScheduler scheduler;
    /**
     * Groups the registered cars into one BoundedQueue per owning accessory; getVehicleGroup,
     * forOwner and getQueues all read from it.
     */
    private final AbstractItemHandler<TrackPiece2, BoundedQueue<TrackPiece2>> vehicles;
    private final RouteManager2 dispatcher;

    /**
     * Constructs a {@code CarScheduler} using the supplied {@link ComponentProvider}.
     *
     * @param provider the {@link ComponentProvider} providing shared application components
     */
    public CarScheduler(ComponentProvider provider) {
        super(provider, 128);

        this.scheduler = ThreadScheduler.ofName("Car scheduler");
        // createItem builds the queue for an accessory when the handler needs one for that source.
        this.vehicles = new AbstractItemHandler<>(ControlType.VEHICLES, this) {
            @Override
            protected BoundedQueue<TrackPiece2> createItem(Accessory source) {
                return new BoundedQueue<>(source);
            }
        };

        // The dispatcher is attached in open and detached in close. Its callbacks only
        // arrive between those two calls.
        this.dispatcher = new RouteManager2(provider.getAuxiliary());
    }

    /**
     * Each notify helper adapts one listener callback so that forEachListener can call it from a
     * lambda, with this registry as the source.
     */
    private void notifyAdded(TrackPiece2 element, CarListener listener) {
        listener.carAdded(this, element);
    }

    private void notifyRemoved(TrackPiece2 element, CarListener listener) {
        listener.carRemoved(this, element);
    }

    private void notifyChanged(CarListener listener) {
        listener.carsChanged(this);
    }

    private void notifyDefinitionChanged(TrackPiece2 element, PropertyKey5 key, Object oldValue, CarListener listener) {
        listener.definitionChanged(this, element, key, oldValue);
    }

    private void notifyLanesChanged(TrackPiece2 element, LaneReservation oldValue, CarListener listener) {
        listener.lanesChanged(this, element, oldValue);
    }

    /**
     * A car is tied to this registry and its queue only when addInternal accepts it. A refused car
     * gets neither the relay nor the group listener, and the false result is passed back to add
     * and addAll.
     */
    private synchronized boolean registerCar(TrackPiece2 car) {
        boolean added = addInternal(car);
        if (added) {
            car.setRelay(this);

            // No queue may own the car yet, so the group can be null; the car is then registered
            // without a queue listener.
            ItemAddressControl group = getVehicleGroup(car);
            if (group != null) {
                group.addListener(car);
            }
        }
        return added;
    }

    /**
     * Empties both the registry and every vehicle queue. Callers take a snapshot first when they
     * must release the cars they drop, as clear and addAll do.
     */
    private void clearState() {
        clearAll();
        vehicles.clearItems();
    }

    @Override
    public final TaskScheduler getScheduler() {
        return scheduler;
    }

    /**
     * The car state is always updated. The FUNCTIONS_CHANGED message is sent only when an info
     * server exists and has at least one connection, the same guard used by every broadcast here.
     */
    @Override
    public final void applyFunctions(TrackPiece2 car, FunctionSet functions) {
        car.setFunctionState(functions);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValueItem(getItemType(), car.getName(), EventType.FUNCTIONS_CHANGED, functions);
        }
    }

    /**
     * Returns null when no queue holds the element.
     */
    public final BoundedQueue<TrackPiece2> getVehicleGroup(TrackPiece2 element) {
        return vehicles.findHandler(element);
    }

    @Override
    public final void onSettingChanged(TrackPiece2 element, LaneReservation lanes) {
        onSettingUpdated(element, lanes);
    }

    @Override
    public final void assignInterface(Accessory region, TrackPiece2 element) {
        vehicles.updateOwnership(region, element);
    }

    /**
     * Replaces the whole content rather than appending to it. The old cars are snapshotted,
     * everything is cleared, and each new car is registered. Refused cars are collected, the
     * snapshot is passed through filterRegistered, and both groups are then released. A single
     * cars-changed event follows instead of one add event per car.
     */
    @Override
    public final ImmutableList<TrackPiece2> addAll(Collection<TrackPiece2> cars) {
        ImmutableList<TrackPiece2> added;
        synchronized (this) {
            List<TrackPiece2> rejected = null;
            ImmutableList<TrackPiece2> removed;

            synchronized (this) {
                removed = getSnapshot();
                clearState();

                for (TrackPiece2 car : cars) {
                    if (!registerCar(car)) {
                        // The rejected list is created only when the first car is refused, which
                        // is why it is null-checked below.
                        if (rejected == null) {
                            rejected = Builders.createBuilder();
                        }
                        rejected.add(car);
                    }
                }
                removed = filterRegistered(removed);
            }
            if (rejected != null) {
                releaseAll(rejected);
            }
            releaseAll(removed);
            onCarsChanged();

            // The returned list holds the cars that registerCar refused, not the ones that were
            // registered.
            added = ImmutableList.copyOf(rejected);
        }
        return added;
    }

    @Override
    public TrackPiece2 createTrack(String name, String typeName, CarType type, boolean initial) {
        return new Locomotive(name, typeName, type, initial);
    }

    /**
     * Clients get car.getPosition(), the value after applyTarget has run, and not the raw position
     * argument.
     */
    @Override
    public final void updatePosition(TrackPiece2 car, double position, long speed, boolean confirm) {
        // Clients are sent the odometer only when applyTarget reports a change.
        if (car.applyTarget(position, speed, confirm)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendLocationData(car, car.getPosition());
            }
        }
    }

    @Override
    public final void updateOdometer(TrackPiece2 car, Odometer odometer) {
        if (car.applyPosition(odometer)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendLocationData(car, odometer);
            }
        }
    }

    /**
     * Lookup is by name, so another instance with the same name is also removed. The result is
     * true only when the removed object is the very instance passed in. For example, with car A
     * named "x" registered, remove(B named "x") removes A and returns false. The order is: queue
     * listener detached, car refreshed, removal event fired for the argument, then the dispatcher
     * disengages the removed car.
     */
    @Override
    public final boolean remove(TrackPiece2 car) {
        boolean result;
        synchronized (this) {
            TrackPiece2 removed;
            synchronized (this) {
                removed = removeByName(car.getName());
                if (removed != null) {
                    ItemAddressControl group = getVehicleGroup(removed);
                    if (group != null) {
                        group.removeListener(removed);
                    }
                }
            }

            if (removed != null) {
                removed.refresh();
                onCarRemoved(car);

                dispatcher.disengage(removed);
            }
            result = removed == car;
        }
        return result;
    }

    /**
     * Locally the dispatcher starts the command from the root of the car's routes; with a session
     * only a START event goes out.
     */
    @Override
    public final void onCommandProcessed(TrackPiece2 car, VehicleControl command) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendValue(getItemType(), car.getName(), EventType.START, command);
        } else {
            dispatcher.start(car, car.getRoutes().getRoot(), command);
        }
    }

    /**
     * A decoder-step change goes to one place only. A client session receives it remotely.
     * Otherwise a car with an interface gets a DecoderStepCommand posted, and a car without one is
     * changed at once by applyDecoderStep.
     */
    @Override
    public final void setDecoderStep(TrackPiece2 car, int step) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendIntValue(getItemType(), car.getName(), EventType.SET_DECODER_STEP, step);
        } else {
            Accessory source = car.getInterface();
            if (source != null) {
                source.setObserver(new DecoderStepCommand<>(car, step));
            } else {
                applyDecoderStep(car, step);
            }
        }
    }

    /**
     * Without a session the pulse becomes updatePosition(car, delta, time, false): delta is the
     * position, time is the speed argument, and confirm is false.
     */
    @Override
    public final void onPulse(TrackPiece2 car, double delta, long time) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendTotal(car, delta, time);
        } else {
            updatePosition(car, delta, time, false);
        }
    }

    /**
     * Initial route info is handled exactly like a later block update.
     */
    @Override
    public final void onInit(TrackPiece2 car, RouteInfo navigation) {
        onBlockUpdated(car, navigation);
    }

    @Override
    public final void onCommandReceived(TrackPiece2 car, VehicleControl command) {
        car.setControl(command);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), car.getName(), EventType.CONTROL_CHANGED, command);
        }
    }

    /**
     * On the local path a moving car is stopped first. Desired speed and decoder limit are set to
     * 0 before the direction change whenever the speed or the speed step is above zero; for
     * example, speed 0 with step 3 still triggers the stop. The remote path sends only the
     * direction.
     */
    @Override
    public final void setDirection(TrackPiece2 car, Direction direction) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendValue(getItemType(), car.getName(), EventType.SET_DIRECTION, direction);
        } else {
            if (car.getSpeed() > 0F || car.getSpeedStep() > 0) {
                applyDesiredSpeed(car, 0F, 0F);
            }

            Accessory source = car.getInterface();
            if (source != null) {
                source.setObserver(new DirectionCommand<>(car, direction));
            } else {
                applyDirection(car, direction);
            }
        }
    }

    /**
     * Uses the same three-way routing as setDecoderStep, with a FunctionCommand for cars that have
     * an interface.
     */
    @Override
    public final void setFunction(TrackPiece2 car, int index, boolean functionValue) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendIntBool(getItemType(), car.getName(), EventType.SET_FUNCTION, index, functionValue);
        } else {
            Accessory source = car.getInterface();
            if (source != null) {
                source.setObserver(new FunctionCommand<>(car, index, functionValue));
            } else {
                applyFunction(car, index, functionValue);
            }
        }
    }

    /**
     * Same routing for a whole function set; the local fallback also broadcasts FUNCTIONS_CHANGED
     * through applyFunctions.
     */
    @Override
    public final void setFunctions(TrackPiece2 car, FunctionSet functions) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendValueItem(getItemType(), car.getName(), EventType.SET_FUNCTIONS, functions);
        } else {
            Accessory source = car.getInterface();
            if (source != null) {
                source.setObserver(new FunctionPropertyCommand<>(car, functions));
            } else {
                applyFunctions(car, functions);
            }
        }
    }

    /**
     * onDone delegates here, so a finished route is reported as an ordinary ROUTE_STATE_CHANGED.
     */
    @Override
    public final void onStatusChanged(TrackPiece2 car, RouteState status) {
        car.changeRouteState(status);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), car.getName(), EventType.ROUTE_STATE_CHANGED, status);
        }
    }

    /**
     * Step and direction travel together as one remote setting or one StepDirection command, so
     * they are never applied separately.
     */
    @Override
    public final void setStepDirection(TrackPiece2 car, int step, Direction direction) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendVehicleSetting(car, step, direction);
        } else {
            Accessory source = car.getInterface();
            if (source != null) {
                source.setObserver(new StepDirection<>(car, step, direction));
            } else {
                applyStepDirection(car, step, direction);
            }
        }
    }

    /**
     * The step is changed before the direction, and clients receive both in a single decoder-data
     * message.
     */
    @Override
    public final void applyStepDirection(TrackPiece2 car, int step, Direction direction) {
        car.changeDecoderStep(step);
        car.changeDirection(direction);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendDecoderData(car, step, direction);
        }
    }

    @Override
    public final ImmutableList<BoundedQueue<TrackPiece2>> getQueues() {
        return vehicles.getItems();
    }

    @Override
    public final void onBlockUpdated(TrackPiece2 car, RouteInfo navigation) {
        car.changeRouteInfo(navigation);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendRouteInfo(getItemType(), car.getName(), navigation);
        }
    }

    /**
     * Listeners and clients are told first. Cars are updated only when oldRegion is above zero:
     * every car in any queue at oldRegion gets limits from newRegion and color. For example,
     * oldRegion 3 and newRegion 5 re-limit the cars at 3 using 5, while oldRegion 0 changes no
     * car.
     */
    @Override
    public final void updateRange(Accessory source, int oldRegion, int newRegion, int color) {
        forEachListener(listener -> listener.onRangeChanged(source, oldRegion, newRegion, color));

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendConfigured(getItemType(), source, oldRegion, newRegion, color);
        }
        if (oldRegion > 0) {
            for (BoundedQueue<TrackPiece2> queue : getQueues()) {
                for (TrackPiece2 car : queue.getItemsAt(oldRegion)) {
                    car.setLimitsFromLayout(newRegion, color);
                }
            }
        }
    }

    @Override
    protected final Category getItemType() {
        return Category.CAR;
    }

    @Override
    public final BoundedQueue<TrackPiece2> forOwner(Accessory source) {
        return vehicles.findItem(source);
    }

    /**
     * Unlike addAll this registers nothing new. After the release and a single change event, the
     * dispatcher is told to stop everything.
     */
    @Override
    public final void clear() {
        ImmutableList<TrackPiece2> removed = getSnapshot();
        clearState();
        releaseAll(removed);
        onCarsChanged();

        dispatcher.stopAll();
    }

    @Override
    public final void close() {
        // Shutdown runs in roughly the reverse of open. The dispatcher is detached before it
        // is shut down, and the scheduler stops before the base class closes.
        dispatcher.removeListener(this);
        dispatcher.shutdown();
        vehicles.detach();
        scheduler.shutdown();
        super.close();
    }

    /**
     * The base is opened and the vehicle handler is attached before the dispatcher listener is
     * added. Dispatcher callbacks therefore find the queues ready.
     */
    @Override
    public void open() {
        super.open();
        vehicles.attach();
        dispatcher.addListener(this);
    }

    @Override
    public final void onDone(TrackPiece2 car, RouteState status) {
        onStatusChanged(car, status);
    }

    /**
     * Locally a connected car is deactivated in the dispatcher; remotely a STOP event carrying
     * only the name is sent.
     */
    @Override
    public final void onConnected(TrackPiece2 car) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendNameOnly(getItemType(), car.getName(), EventType.STOP);
        } else {
            dispatcher.deactivate(car);
        }
    }

    /**
     * Without a session the queued command is applied at once through onCommandReceived.
     */
    @Override
    public final void onCommandQueued(TrackPiece2 car, VehicleControl command) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendValue(getItemType(), car.getName(), EventType.SET_CONTROL, command);
        } else {
            onCommandReceived(car, command);
        }
    }

    /**
     * Remotely only the desired speed is sent and the decoder limit is not. Locally both are
     * applied.
     */
    @Override
    public final void onRangeChanged(TrackPiece2 car, float desiredSpeed, float decoderLimit) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendFloatProperty(getItemType(), car.getName(), EventType.SET_DESIRED_SPEED, desiredSpeed);
        } else {
            applyDesiredSpeed(car, desiredSpeed, decoderLimit);
        }
    }

    /**
     * The power state maps straight to whether the dispatcher runs.
     */
    @Override
    public final void onPowerChanged(boolean value) {
        dispatcher.setRunning(value);
    }

    /**
     * A refused car still produces a removal event, so listeners hear about it either way.
     */
    @Override
    public final boolean add(TrackPiece2 car) {
        boolean added = registerCar(car);
        if (added) {
            onCarAdded(car);
        } else {
            onCarRemoved(car);
        }
        return added;
    }

    /**
     * The handler receives both the previous address chain and the car's current one.
     */
    @Override
    public final void updateAddresses(AddressChain addressChain, TrackPiece2 newValue) {
        vehicles.handleUpdate(addressChain, newValue.getAddressChain(), newValue);
    }

    /**
     * Unlike the other setters there is no direct fallback here. Without a session, the write is
     * posted only if the accessory supports vehicles; otherwise nothing happens.
     */
    @Override
    public final void setMovement(TrackPiece2 car, Accessory accessory, Address3 moduleId, Register binId, CvValue value) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendConfigItem(getItemType(), car.getName(), accessory, moduleId, binId, value);
        } else if (accessory.isSupported(ControlType.VEHICLES)) {
            accessory.setObserver(new RegisterWrite<>(car, moduleId, binId, value));
        }
    }

    @Override
    public final void onSettingUpdated(TrackPiece2 car, LaneReservation newValue) {
        // The previous reservation is captured before setState so listeners receive it as the old
        // value.
        LaneReservation oldValue = car.getReservation();
        if (car.setState(newValue)) {
            onLanesChanged(car, oldValue);
        }
        // Clients are sent the new lanes even when setState reports no change.
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendCarItem(car, EventType.CAR_LANES_CHANGED, newValue);
        }
    }

    /**
     * Nothing is broadcast when setLimits reports no change.
     */
    @Override
    public final void updateLimits(TrackPiece2 car, int length, int weight) {
        if (car.setLimits(length, weight)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendDecoderInterface(car, length, weight);
            }
        }
    }

    /**
     * Cars run on their own and are never part of a train, so there is no train to set up.
     */
    @Override
    public final void handle(TrackPiece2 car) {
    }

    @Override
    public final void applyDecoderStep(TrackPiece2 car, int step) {
        car.changeDecoderStep(step);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendIntValue(getItemType(), car.getName(), EventType.STEP_CHANGED, step);
        }
    }

    /**
     * Bypasses the session and interface routing and applies the speed directly, passing NaN as
     * the decoder limit.
     */
    @Override
    public final void setDesiredSpeed(TrackPiece2 car, float desiredSpeed) {
        applyDesiredSpeed(car, desiredSpeed, Float.NaN);
    }

    /**
     * Only the desired speed is broadcast; the decoder limit stays local to the car.
     */
    public final void applyDesiredSpeed(TrackPiece2 car, float desiredSpeed, float decoderLimit) {
        car.setDesiredSpeed(desiredSpeed, decoderLimit);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendFloatProperty(getItemType(), car.getName(), EventType.DESIRED_SPEED_CHANGED, desiredSpeed);
        }
    }

    @Override
    public final void applyDirection(TrackPiece2 car, Direction newValue) {
        car.changeDirection(newValue);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendValue(getItemType(), car.getName(), EventType.DIRECTION_CHANGED, newValue);
        }
    }

    @Override
    public final String toString() {
        return "Cars";
    }

    /**
     * Listeners are notified before clients. The FINER check skips the log call when that level is
     * off.
     */
    protected final void onCarAdded(TrackPiece2 car) {
        forEachListener(listener -> notifyAdded(car, listener));
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Car added.");
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendItem(getItemType(), car.getName(), EventType.ADD, car);
        }
    }

    @Override
    public final void onDisconnected(TrackPiece2 car) {
        ClientSession connection = getClientSession();
        if (connection != null) {
            connection.getDispatcher().sendNameOnly(getItemType(), car.getName(), EventType.FINISH);
        } else {
            dispatcher.engage(car);
        }
    }

    /**
     * The REMOVE message carries only the car name.
     */
    protected final void onCarRemoved(TrackPiece2 car) {
        forEachListener(listener -> notifyRemoved(car, listener));
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Car removed.");
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendNameOnly(getItemType(), car.getName(), EventType.REMOVE);
        }
    }

    /**
     * Clients receive the whole registry through sendSetAll rather than a difference.
     */
    protected final void onCarsChanged() {
        forEachListener(listener -> notifyChanged(listener));
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Cars changed.");
        }
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendSetAll(getItemType(), this);
        }
    }

    /**
     * Definition changes go through notifyListeners and are not sent to info server clients.
     */
    @Override
    protected final void onDefinitionChanged(TrackPiece2 item, PropertyKey5 key, Object oldValue) {
        notifyListeners(listener -> notifyDefinitionChanged(item, key, oldValue, listener));
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Car definition changed.");
        }
    }

    /**
     * Listeners only; onSettingUpdated sends the client message itself.
     */
    protected final void onLanesChanged(TrackPiece2 item, LaneReservation oldValue) {
        forEachListener(listener -> notifyLanesChanged(item, oldValue, listener));
    }

    /**
     * Clients receive the value read back from the car's function set after the change, not the
     * requested value.
     */
    @Override
    public final void applyFunction(TrackPiece2 car, int index, boolean functionValue) {
        car.setFunction(index, functionValue);

        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            FunctionSet functions = car.getFunctions();
            server.getResponder().sendIntBool(getItemType(), car.getName(), EventType.FUNCTION_CHANGED, index,
                    functions.get(index));
        }
    }

}
