package app.signal;

import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableList;
import app.event.listener.AbstractListener;
import app.event.listener.BaseEventHandler;
import app.event.listener.BaseSignalHandler;
import app.event.listener.LocomotiveListener;
import app.event.listener.LocomotiveListenerAdapter;
import app.event.listener.ItemEvent;
import app.layout.model2.ActionSet;
import app.layout.model2.BlockReservation;
import app.layout.model2.Direction;
import app.layout.model2.ItemProperty;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.NamedElement;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Locomotive4;
import app.layout.model2.Platform2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLink;
import app.layout.model2.Schedule;
import app.layout.model2.RouteUtils;
import app.layout.model2.RouteView;
import app.layout.model2.SpeedLimit;
import app.layout.model2.TrackItemListener;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.Train2;
import app.layout.model2.TrainProperty;
import app.layout.model2.PropertyKey4;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainType;
import app.model.Category;
import app.pathing.RouteInfo;
import app.station.Accessory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Train built from a composition of locomotives and wagons. It listens to every item in the
 * composition and derives its length, cabin, sensor span, speed limit, combined permissions,
 * acceleration, gauge, direction and sometimes name and description from them.
 */
public final class Train extends BaseTrain {
    private static final Logger LOG = Logger.getLogger(Train.class.getName());
    /**
     * Listens only to the current driving type; onTypeChanged moves it when the type is replaced.
     */
    private final ReceiverAdapter speedLimits = new ReceiverAdapter(new ItemEvent() {
        /**
         * Clears the driving type if it is the type being removed.
         *
         * @param type the removed type
         */
        @Override
        public void released(final TrainType type) {
            clearTypeIfCurrent(type);
        }

        /**
         * Updates speed limit.
         *
         * @param type     type whose property changed
         * @param property property that changed
         * @param prior    property before
         */
        @Override
        public void propertyChanged(final TrainType type, final TrainProperty property, final Object prior) {
            switch (property) {
                case SPEED_LIMIT: {
                    // Null makes the speed limit recompute without checking composition
                    // membership.
                    onSpeedLimitChanged(null);
                    break;
                }
                default:
                    break;
            }
        }
    });
    /**
     * Listens to every locomotive in the composition; vehicleList keeps the tracked set in step
     * with the composition.
     */
    private final SignalListener3 vehicleTracker = new SignalListener3(new BaseSignalHandler() {
        /**
         * Removes routed loco as item is removed.
         *
         * @param target removed item
         */
        @Override
        public void released(final app.layout.model2.Train target) {
            removeVehicle(target);
        }

        /**
         * Takes over the acceleration of the vehicle.
         *
         * @param target vehicle whose value has changed
         * @param prior  value before
         */
        @Override
        public void onSpeedChanged(final app.layout.model2.Train target, final float prior) {
            // Any routed locomotive's acceleration is taken over, not only the lead's, so the last
            // one changed wins.
            onVehicleLoaded(target);
        }

        @Override
        public void onDecoderStepChanged(final app.layout.model2.Train target, final int prior) {
            onVehicleSpeedChanged(target, prior);
        }

        @Override
        public void propertyChanged(final app.layout.model2.Train target, final LocomotiveProperty property,
                                      final Object prior) {
            switch (property) {
                case NAME: {
                    onNameChanged(target, (String) prior);
                    break;
                }
                case DESCRIPTION: {
                    onDescriptionChanged(target, (String) prior);
                    break;
                }
                case GAUGE: {
                    onGaugeChanged(target, (Category) prior);
                    break;
                }
                case CABIN: {
                    onCabinChanged(target);
                    break;
                }
                case FEEDBACK_OFFSETS: {
                    onFeedbackOffsetsChanged(target);
                    break;
                }
                case LENGTH: {
                    onLengthChanged(target);
                    break;
                }
                case SPEED_LIMIT:
                case SPEED_INFO:
                case SPEED_INFO_BACKWARDS: {
                    onSpeedLimitChanged(target);
                    break;
                }
                case PERMISSIONS: {
                    onPermissionsUpdated(target);
                    break;
                }
                case ACTIVE: {
                    onActiveChanged(target);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onDirectionChanged(final app.layout.model2.Train target, final Direction prior) {
            // findLocomotive may yield null for a vehicle outside the composition; applyHead
            // ignores null.
            applyHead(getRoute().findLocomotive(target));
        }

        /**
         * Handles a function change of a routed loco.
         *
         * @param target vehicle whose function has changed
         * @param delta  function index
         */
        @Override
        public void onFunctionChanged(final app.layout.model2.Train target, final int delta) {
            onSpeedInfoChanged(target, delta);
        }

        /**
         * Target was relocated.
         *
         * @param target target that has moved
         */
        @Override
        public void onStateChanged(final app.layout.model2.Train target) {
            // Only the lead locomotive's movement reruns checks, for the section it now occupies.
            if (getRoute().getLeadLocomotive() == target) {
                getRouteHelper().runChecks(target.getPosition().getPosition());
            }
        }
    });
    /**
     * Claims each added locomotive for this train and applies the current network's accessory to
     * it.
     */
    private final ListenerSet.ChangeCollector<app.layout.model2.Train> vehicleList =
            new ListenerSet.ChangeCollector<app.layout.model2.Train>() {
        /**
         * Adds to vehicle tracker.
         *
         * @param target the added vehicle
         */
        @Override
        public void add(final app.layout.model2.Train target) {
            target.setTrain(Train.this);
            applyDefaults(target);
        }

        /**
         * Removes from vehicle tracker.
         *
         * @param target the vehicle to remove
         */
        @Override
        public void remove(final app.layout.model2.Train target) {
            // Ownership is cleared only while this train still holds it, so an item already
            // claimed by another train keeps its new owner.
            if (target.getTrain() == Train.this) {
                target.setTrain(null);
            }
        }
    };
    private final SignalEventAdapter carriageTracker = new SignalEventAdapter(new AbstractListener() {
        /**
         * Removes from item tracker.
         *
         * @param carriage the item to remove
         */
        @Override
        public void released(final RouteLink carriage) {
            removeCarriage(carriage);
        }

        @Override
        public void propertyChanged(final RouteLink carriage, final ItemProperty property,
                                      final Object prior) {
            switch (property) {
                case NAME: {
                    onNameChanged(carriage, (String) prior);
                    break;
                }
                case DESCRIPTION: {
                    onDescriptionChanged(carriage, (String) prior);
                    break;
                }
                case GAUGE: {
                    onGaugeChanged(carriage, (Category) prior);
                    break;
                }
                case CABIN: {
                    onCabinChanged(carriage);
                    break;
                }
                case FEEDBACK_OFFSETS: {
                    onFeedbackOffsetsChanged(carriage);
                    break;
                }
                case LENGTH: {
                    onLengthChanged(carriage);
                    break;
                }
                case SPEED_LIMIT: {
                    onSpeedLimitChanged(carriage);
                    break;
                }
                case PERMISSIONS: {
                    onPermissionsUpdated(carriage);
                    break;
                }
                case ACTIVE: {
                    onActiveChanged(carriage);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void directionChanged(final RouteLink carriage, final Direction prior) {
            applyHead(getRoute().findWagon(carriage));
        }

        @Override
        public void functionChanged(final RouteLink carriage, final int delta) {
            onSpeedInfoChanged(carriage, delta);
        }
    });
    /**
     * Same ownership handling as vehicleList, for wagons.
     */
    private final ListenerSet.ChangeCollector<RouteLink> carriageList =
            new ListenerSet.ChangeCollector<RouteLink>() {
        /**
         * Adds to carriage tracker.
         *
         * @param target the added carriage
         */
        @Override
        public void add(final RouteLink target) {
            target.setTrain(Train.this);
            applyDefaults(target);
        }

        /**
         * Removes from carriage tracker.
         *
         * @param target the carriage to remove
         */
        @Override
        public void remove(final RouteLink target) {
            if (target.getTrain() == Train.this) {
                target.setTrain(null);
            }
        }
    };
    /**
     * Follows the schedule entries so a removed locomotive also disappears from the schedule.
     */
    private final ConsistSetListener routeTracker = new ConsistSetListener(new LocomotiveListenerAdapter() {
        /**
         * Removes the entry from the routes of this train.
         *
         * @param target the removed entry
         */
        @Override
        public void released(final Locomotive target) {
            onRouteSwitch(target);
        }
    });
    /**
     * Follows the networks in the permissions so a removed network is dropped from them.
     */
    private final TrainListener blockTracker = new TrainListener(new BaseEventHandler() {
        /**
         * Removes from the permissions of this train.
         *
         * @param prior removed network
         */
        @Override
        public void released(final Locomotive4 prior) {
            setNode(prior);
        }
    });
    private final CheckManager routeHelper = new CheckManager(this);

    public Train(final String name, final String description, final boolean temporary) {
        super(name, description, temporary);
    }

    /**
     * Releases all trackers.
     */
    private void releaseTrackers() {
        routeTracker.clear();
        speedLimits.clear();
        vehicleTracker.clear();
        carriageTracker.clear();
        blockTracker.clear();
    }

    /**
     * Updates all values and sets up the tracker.
     *
     * @param old   previous composition
     * @param route train route
     */
    private void onCompositionChanged(final Train2 old, final Train2 route) {
        // set up the routed trains
        vehicleTracker.update(route.asLocomotiveList(), vehicleList);
        carriageTracker.update(route.asWagonList(), carriageList);
        // Derived values are computed after tracking switches to the new items, so later changes
        // to them are still seen.
        applyCompositionState(route);
        final LocomotiveRef oldHead = old.getHead();
        final LocomotiveRef head = route.getHead();
        if (!Comparisons.equalObjects(oldHead, head)) {
            // first clear checks
            getRouteHelper().clearChecks();
            // The train is aligned to its block only when both compositions hold items and the new
            // head is null or appears with the same reference in the old composition.
            if (!(old.isEmpty() || route.isEmpty()) && (head == null || head.equals(old.findLocomotive(head.getLocomotive())))) {
                alignToBlock(oldHead);
            }
            if (head != null) {
                // The train direction follows the head locomotive, reversed when that locomotive
                // sits backwards in the composition.
                Direction direction = head.getLocomotive().getDirection();
                if (!head.getLocation().isForward()) {
                    direction = direction.reverse();
                }
                if (direction != getDirection()) {
                    setLink(direction);
                }
            }
        }
        // Runs after the head check so linked items take the direction just set.
        updateDirections(route.getItems());
        // also need to gather the blocks
        onSpeedLimitChanged(null);
        onPermissionsUpdated(null);

        // Deactivates only when a one-item composition is emptied and the train name starts with
        // that item's name. For example, a train "Shunter 2" built from a single loco "Shunter"
        // becomes inactive when that loco is removed.
        if (route.isEmpty() && old.size() == 1 && (old.getLocomotiveCount() == 1 ? getName().startsWith(old.getLeadLocomotive().getName()) : old.getWagonCount() == 1 && getName().startsWith(old.getWagons().getLast().getName()))) {
            // deactivate if all items are removed that match the name
            setLocked(false);
        }
    }

    private void onPermissionsChanged(final ActionSet old, final ActionSet actions) {
        // A true result from track only adds a log entry; permissions are recombined either way.
        if (blockTracker.update(actions, null)) {
            final Logger e = LOG;
            if (e.isLoggable(Level.FINER)) {
                e.finer("Blocks changed for train " + getName());
            }
        }
        // allowed blocks changed
        onPermissionsUpdated(null);
    }

    /**
     * Invoked after routes have changed.
     *
     * @param old   the previous set
     * @param route the new set
     */
    private void onRoutesChanged(final Schedule old, final Schedule route) {
        // Only the tracker changes here; the route info is reset by the caller.
        routeTracker.update(route, null);
    }

    /**
     * Moves the type listener to the new type and updates the speed limit.
     *
     * @param before type before change
     * @param type   type after change
     */
    private void onTypeChanged(final TrainType before, final TrainType type) {
        // change the speed listeners
        speedLimits.replace(before, type);
        onSpeedLimitChanged(null);
    }

    /**
     * Applies some composition-related state (length, direction, offsets).
     *
     * @param route train route
     */
    private void applyCompositionState(final Train2 route) {
        // Length, cabin direction and sensor span are each computed from the whole composition, as
        // in the per-item handlers below.
        setSpeed(route.getTotalLength());
        setCabin(route.computeDirection());
        setFeedbackOffsets(route.getSensorSpan());
    }

    /**
     * Ensures this train's direction matches loco direction.
     *
     * @param vehicles list
     */
    private void updateDirections(final ImmutableList<Vehicle> vehicles) {
        // Only directed items whose direction is linked are changed. An item placed backwards gets
        // the reverse of the train direction, so with the train forward it is set backward.
        for (final Vehicle vehicle : vehicles) {
            if (vehicle instanceof AbstractDirectedItem) {
                final AbstractDirectedItem<?> item = (AbstractDirectedItem<?>) vehicle;
                final RouteView view = item.getTarget();
                if (view.isDecoderActive()) {
                    Direction direction = getDirection();
                    if (!item.getLocation().isForward()) {
                        direction = direction.reverse();
                    }
                    if (direction != view.getDirection()) {
                        view.setDirection(direction);
                    }
                }
            }
        }
    }

    /**
     * Positions head next to train assignment block.
     *
     * @param ref ref
     */
    private void alignToBlock(final LocomotiveRef ref) {
        // Does nothing without a network, without an assignment for this train, or when the
        // assignment gives NaN for this head.
        final Locomotive4 head = getConsist().getControl();
        if (head != null) {
            final TrainAssignment ta = head.getSequence().findTrain(this);
            if (ta != null) {
                final float speed = ta.speedFor(ref);
                if (!Float.isNaN(speed)) {
                    final double distance = TrainAssignment.toDistance(this, speed);
                    head.updateSequence(new TrackItemListener() {
                        @Override
                        public TrainSequence apply(final Locomotive4 previous, final TrainSequence node) {
                            // Every sequence of the network is stepped by the same distance
                            // derived from the assignment speed.
                            return node.step(Train.this, distance, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates all properties impacted by a change of the item's active state.
     *
     * @param item item affected
     */
    void onActiveChanged(final TrainBlockContext item) {
        // update the routes properties for this change
        onFeedbackOffsetsChanged(item);
        onLengthChanged(item);
        onSpeedLimitChanged(item);
        onPermissionsUpdated(item);
        onCabinChanged(item);
        // The train itself becomes inactive once no item in the composition is active.
        if (getRoute().findFirstActive() == null) {
            // no active carriages left
            setLocked(false);
        }
    }

    /**
     * Splits this train if applicable.
     *
     * @param item     item whose pin was switched
     * @param platform pin info
     */
    final void applyDecouple(final TrainBlockContext item, final Platform2 platform) {
        // determine where to split the train if necessary
        final Train2 route = getRoute();
        // Items outside the composition and trains without a network are never split.
        int index = route.indexOf(item);
        if (index < 0) {
            return;
        }
        final Locomotive4 head = getConsist().getControl();
        if (head == null) {
            return;
        }
        final String code = platform.getName();
        // The split point lies before the item at index. A plain "decouple" pin splits behind the
        // item when the train runs forward and in front of it otherwise.
        if (code.equals("decouple")) {
            // decouple both ways (depending on train direction)
            if (getDirection().isForward()) {
                index++;
            }
        } else {
            // determine index appropriate from knot
            final Vehicle current = route.getItems().get(index);
            Direction direction = current.getLocation();
            // A ".front" pin splits behind the item only when the item is backward. Any other name
            // splits behind it only when the item is forward.
            final boolean front = code.endsWith(".front");
            if (front ? direction.isBackward() : direction.isForward()) {
                index++;
            }
        }
        // A split at 0 or at the size would leave one side empty. For example, with 3 items, a
        // rear split of the last item gives index 3 and nothing happens.
        if (index > 0 && index < route.size()) {
            // split at index not empty and not complete route
            head.split(this, index);
        }
    }

    @Override
    protected void onValueChanged(final PropertyKey4 field, final Object prior) {
        // Derived state is updated here before the change is passed to the base class.
        switch (field) {
            case TYPE: {
                onTypeChanged((TrainType) prior, getDriver());
                break;
            }
            case ROUTES: {
                onRoutesChanged((Schedule) prior, getSchedule());
                // reset info on all changes in routes
                setRouteInfo(RouteInfo.EMPTY);
                break;
            }
            case PERMISSIONS: {
                onPermissionsChanged((ActionSet) prior, getBrake());
                break;
            }
            case COMPOSITION: {
                onCompositionChanged((Train2) prior, getRoute());
                break;
            }
            default:
                break;
        }
        super.onValueChanged(field, prior);
    }

    /**
     * Provide access to automatic checks.
     *
     * @return items that perform checks on this train
     */
    public CheckManager getRouteHelper() {
        return routeHelper;
    }

    /**
     * Removes the vehicle if appropriate.
     *
     * @param train vehicle to remove
     */
    void removeVehicle(final app.layout.model2.Train train) {
        setRoute(getRoute().withoutLocomotive(train));
    }

    @Override
    protected void onTravelStateChanged(final BlockReservation reservation) {
        final Locomotive4 actual = getConsist().getControl();
        // Comparison is by identity, so the body runs only when the consist network differs from
        // the reservation's network.
        if (actual != reservation.getControl()) {
            // this train is now entering a new network
            if (actual != null) {
                getRoute().forEachHead(head -> RouteUtils.copyContents((BasePanelDevice<?, ?, ?, ?>) head.getTarget(), (BasePanelDevice<?, ?, ?, ?>) actual));
            }
            // must clear checks as now no longer applicable for actual network
            getRouteHelper().clearChecks();
        }
    }

    @Override
    protected void onDirectionChanged(final Direction dir) {
        // Checks depend on the travel direction, so any direction change discards them.
        getRouteHelper().clearChecks();
    }

    /**
     * Removes the entry from the routes of this train if it is contained.
     *
     * @param route removed entry
     */
    void onRouteSwitch(final Locomotive route) {
        final Schedule routes = getSchedule();
        final Schedule updated = routes.without(route);
        // The schedule is set only when without() returns a different instance, so removing an
        // unrelated entry causes no property change.
        if (routes != updated) {
            setSchedule(updated);
        }
    }

    /**
     * Clears driving type if it matches the specified instance.
     *
     * @param train type
     */
    void clearTypeIfCurrent(final TrainType train) {
        // Identity match: only the exact type instance being removed clears the driving type.
        if (getDriver() == train) {
            setDriver(null);
        }
    }

    /**
     * Removes the carriage if appropriate.
     *
     * @param carriage carriage to remove
     */
    void removeCarriage(final RouteLink carriage) {
        setRoute(getRoute().withoutWagon(carriage));
    }

    @Override
    public void refresh() {
        // reset the routes
        setRoute(Train2.EMPTY);
        // do not accept any changes
        releaseTrackers();
        // no route information needed for non-existent train
        getRouteHelper().reset();
        super.refresh();
    }

    /**
     * Removes the network from the permissions of this train.
     *
     * @param driver removed network
     */
    void setNode(final Locomotive4 driver) {
        setBrake(getBrake().without(driver));
    }

    /**
     * Updates cabin information if it affect this train directly.
     *
     * @param item item that has changed
     */
    void onCabinChanged(final TrainBlockContext item) {
        final Train2 route = getRoute();
        if (route.contains(item)) {
            setCabin(route.computeDirection());
        }
    }

    /**
     * Notifies of speed change for a routed loco.
     *
     * @param train vehicle whose speed has changed
     * @param prior speed before
     */
    void onVehicleSpeedChanged(final app.layout.model2.Train train, final int prior) {
        // Only the lead locomotive drives the train speed. Without a role the speed is applied
        // directly; with one, it goes through the role and only when it differs from the current
        // speed.
        final app.layout.model2.Train head = getRoute().getLeadLocomotive();
        if (head == train) {
            final float speed = SpeedScale.getLengthAt(head, train.getSpeedStep());
            final Locomotive3 role = getController();
            if (role == null) {
                applyActualSpeed(speed);
            } else if (getSpeed() != speed) {
                role.setSpeed(this, speed);
            }
        }
    }

    /**
     * Synchronises with routed item descriptions.
     *
     * @param target vehicle to update
     * @param old    descriptions
     */
    void onDescriptionChanged(final NamedElement target, final String old) {
        // The description follows the item only while the train has the item's name and still
        // shows the item's old description, so a separately edited description is kept.
        if (getName().equals(target.getName()) && getDescription().equals(old)) {
            setDescription(target.getDescription());
        }
    }

    /**
     * Takes over the acceleration of the vehicle.
     *
     * @param vehicle vehicle whose value has changed
     */
    void onVehicleLoaded(final app.layout.model2.Train vehicle) {
        setAcceleration(vehicle.getSpeed());
    }

    /**
     * Updates direction.
     *
     * @param item new first item
     */
    void applyHead(final AbstractDirectedItem<?> item) {
        if (item != null) {
            final Direction direction = item.getEffectiveDirection();
            setLink(direction);
        }
    }

    /**
     * Updates offsets if necessary.
     *
     * @param item item that has changed
     */
    void onFeedbackOffsetsChanged(final TrainBlockContext item) {
        final Train2 route = getRoute();
        if (route.contains(item)) {
            setFeedbackOffsets(route.getSensorSpan());
        }
    }

    /**
     * Decouples the train if a decoupling pin of the item was switched.
     *
     * @param item  item whose function changed
     * @param delta function index, negative for all pins
     */
    protected void onSpeedInfoChanged(final TrainBlockContext item, final int delta) {
        // A negative delta rechecks every named pin currently on. Otherwise only the switched pin
        // is checked, and only when it was turned on. Only pins whose names start with "decouple"
        // can split the train.
        final NamedPinTable platforms = item.getPinTable();
        if (delta < 0) {
            platforms.forEachNamed(new NamedPinTable.PinVisitor() {
                /**
                 * Checks for decoupling pin.
                 *
                 * @param platform pin
                 * @param type     index of the pin
                 */
                @Override
                public void visit(final Platform2 platform, final int type) {
                    if (platform.getName().startsWith("decouple") && item.getFunctions().get(type)) {
                        applyDecouple(item, platform);
                    }
                }
            });
        } else if (item.getFunctions().get(delta)) {
            final Platform2 platform = platforms.getPin(delta);
            if (platform == null) {
                return;
            }
            // check whether this is a decoupling pin
            if (platform.getName().startsWith("decouple")) {
                applyDecouple(item, platform);
            }
        }
    }

    /**
     * Sets up gauge if it applies to this train and the affected item.
     *
     * @param item  item whose property had changed
     * @param prior previous value of this property
     */
    void onGaugeChanged(final TrainBlockContext item, final Category prior) {
        // The gauge follows the item only if the train gauge equalled the item's previous gauge,
        // and only if it actually differs from the new one.
        final Category gauge = getMotion();
        if (gauge != prior) {
            return;
        }
        final Category platform = item.getGraph();
        if (gauge == platform) {
            return;
        }
        // gauge has changed - check whether all items match, can update
        for (final Vehicle i : getRoute().getItems()) {
            // Inactive items and items that are not directed are ignored. The changed item itself
            // is skipped, and any other active item with a different gauge keeps the train gauge
            // unchanged.
            if (i.isMoving() && i instanceof AbstractDirectedItem) {
                final AbstractDirectedItem<?> target = (AbstractDirectedItem<?>) i;
                if (target.getTarget() != item && target.getSpatial() != platform) {
                    return;
                }
            }
        }
        setMotion(platform);
    }

    /**
     * Applies the accessory of the current network to the item.
     *
     * @param item item to set up
     */
    void applyDefaults(final RouteView item) {
        // Items added while the consist has no network, or whose network has no accessory, are
        // left untouched.
        final Locomotive4 driving = getConsist().getControl();
        if (driving != null) {
            final Accessory accessory = driving.getInterface();
            if (accessory != null) {
                item.setPanel(accessory);
            }
        }
    }

    /**
     * Updates total length if it affects this train.
     *
     * @param item item that has changed
     */
    void onLengthChanged(final TrainBlockContext item) {
        final Train2 route = getRoute();
        if (route.contains(item)) {
            setSpeed(route.getTotalLength());
        }
    }

    /**
     * Renames the train if it matches the vehicle name.
     *
     * @param target vehicle which has been renamed
     * @param old    old name
     */
    void onNameChanged(final NamedElement target, final String old) {
        // Follows the vehicle only when the train had the vehicle's old name. It refuses when the
        // layout registry already holds the new name.
        if (!getName().equals(old)) {
            // only follow if the train had the old name
            return;
        }
        final String name = target.getName();
        final LayoutEditor layout = getLayoutEditor();
        if (layout != null && ((RollingStock) layout.getLayout().findByName(name)) != null) {
            // name already taken, refuse to rename
            return;
        }
        setName(name);
    }

    /**
     * Updates combined permissions and listeners.
     *
     * @param item item that has changed, {@code null} to always update
     */
    void onPermissionsUpdated(final TrainBlockContext item) {
        final Train2 route = getRoute();
        if (item == null || route.contains(item)) {
            // combine own permissions with those of the items
            final ActionSet blocks = route.extendRoute(getBrake());
            setProperty(PropertyKey4.COMBINED_PERMISSIONS, blocks);
            final Logger e = LOG;
            if (e.isLoggable(Level.FINEST)) {
                e.finest(getName() + " : " + blocks);
            }
        }
    }

    /**
     * Updates speed limit if it comes from the matching item.
     *
     * @param item item that has changed, {@code null} to always update
     */
    void onSpeedLimitChanged(final TrainBlockContext item) {
        final Train2 route = getRoute();
        if (item == null || route.contains(item)) {
            final TrainType driver = getDriver();
            // The composition's limit is capped by the driving type's limit, if one is set, before
            // the composition offset is applied.
            SpeedLimit limit = route.computeOffset();
            if (driver != null) {
                limit = limit.limitWith(driver.getSpeedLimit());
            }
            setSpeedLimit(route.applyOffset(limit));
        }
    }
}
