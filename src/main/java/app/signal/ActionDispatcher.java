/*
 * Carries out layout actions by testing the concrete type of each IdentifiedElement. The actions
 * switch accessories, fade signals, run decoder functions, drive trains and cars, edit permissions
 * and schedules, and run shell commands. The boolean result reports whether the action took
 * effect. Many actions name no target and fall back to a shared current object. ElementBase
 * actions select that object, and train joins, splits and decouplings replace it. Timed effects
 * such as pulsed functions and signal fades go to the supplied TaskScheduler, and their durations
 * are passed to extendDeadline. nextDelay turns each element's id into its wait.
 */
package app.signal;

import app.collect.immutable.CommandExecution;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Sleeper;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.Accessory;
import app.layout.model2.AccessoryChangeEvent;
import app.layout.model2.ActionSet;
import app.layout.model2.Block;
import app.layout.model2.CarPermission;
import app.layout.model2.CarRoute;
import app.layout.model2.CommandLineItem;
import app.layout.model2.ControlCycler;
import app.layout.model2.Decoder;
import app.layout.model2.DelayedExecutor;
import app.layout.model2.Direction;
import app.layout.model2.ElementBase;
import app.layout.model2.FunctionCommand;
import app.layout.model2.FunctionState;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.IntersectionEvent;
import app.layout.model2.IntersectionState;
import app.layout.model2.LayoutEditor;
import app.layout.model2.LightItem;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive2;
import app.layout.model2.Locomotive3;
import app.layout.model2.Locomotive4;
import app.layout.model2.ModeHolder;
import app.layout.model2.NamedPinTable;
import app.layout.model2.ObjectType;
import app.layout.model2.OutputToggle;
import app.layout.model2.Permission;
import app.layout.model2.Placed;
import app.layout.model2.Platform2;
import app.layout.model2.RailDevice;
import app.layout.model2.RelayState;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteDistance;
import app.layout.model2.RouteLink;
import app.layout.model2.RoutePhase;
import app.layout.model2.RouteView;
import app.layout.model2.Schedule;
import app.layout.model2.SettingsItem;
import app.layout.model2.ShuntTrainRoute;
import app.layout.model2.Signal;
import app.layout.model2.SortableObject;
import app.layout.model2.SoundState;
import app.layout.model2.Speed;
import app.layout.model2.SpeedLimit2;
import app.layout.model2.SpeedProfile;
import app.layout.model2.StationState;
import app.layout.model2.StationStateKey;
import app.layout.model2.StopSelection;
import app.layout.model2.SystemAction;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimeEvent;
import app.layout.model2.ToggleListener;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRouteState2;
import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackStep;
import app.layout.model2.TrackedItem;
import app.layout.model2.Train;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockRoute;
import app.layout.model2.TrainCommand;
import app.layout.model2.TrainController;
import app.layout.model2.TrainPermissionEvent;
import app.layout.model2.TrainRoute;
import app.layout.model2.TrainType;
import app.layout.model2.Turnout;
import app.layout.model2.TurnoutSet;
import app.layout.model2.TypedConnection;
import app.layout.model2.TypedElement;
import app.layout.model2.VehicleControl;
import app.pathing.RouteState;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the DelayedExecutor hooks for IdentifiedElement: runItem performs one element and
 * nextDelay times it.
 */
public final class ActionDispatcher extends DelayedExecutor<IdentifiedElement> {

    private static final Logger LOG = Logger.getLogger(ActionDispatcher.class.getName());
    /**
     * Object that targetless actions act on. It may be null. set replaces it outright, while
     * updateCurrent replaces it only if it still holds the expected value.
     */
    private final AtomicReference<SortableObject> current;

    /**
     * The ToggleListener goes to the base executor, and o becomes the first current object.
     */
    public ActionDispatcher(ToggleListener delay, SortableObject o) {
        super(delay);
        this.current = new AtomicReference<>(o);
    }

    /**
     * Starts an order for the placed target, or for the current object when no target is given and
     * the current object is RollingStock. Returns true only when createSession returns a non-null
     * session.
     */
    private boolean tryExecuteOrder(Placed placed, boolean shunt) {
        RollingStock rs = placed.getTarget();
        if (rs == null) {
            SortableObject o = getCurrent();
            if (o instanceof RollingStock) {
                rs = (RollingStock) o;
            }
        }
        boolean flag = false;
        // All three gates must pass: the rolling stock is locked, its consist is not isNoBlocks,
        // and it has a layout editor. If any fails, the result is false.
        if (null != rs && rs.isLocked()) {
            if (!rs.getConsist().isNoBlocks()) {
                LayoutEditor editor = rs.getLayoutEditor();
                if (null != editor) {
                    // The cast assumes the editor's train registry is always a Locomotive3; any
                    // other layout throws ClassCastException here.
                    app.signal.Locomotive3 controller = (app.signal.Locomotive3) editor.getLayout();
                    Locomotive4 locomotive = placed.getSection();
                    TrackSide side = placed.getSide();
                    VehicleControl control = placed.getPlacement();
                    // TrackConnection.of pairs the placed section with its side. shunt is passed
                    // through unchanged: TrainBlockRoute elements pass false and ShuntTrainRoute
                    // elements pass true.
                    if (null != controller.createSession(rs, TrackConnection.of(locomotive, side), control, shunt)) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Uses compareAndSet, so the replacement is skipped if another action changed current after o
     * was read. A null or identical x leaves current as it is.
     */
    private void updateCurrent(SortableObject o, SortableObject x) {
        if (null != x && o != x) {
            this.current.compareAndSet(o, x);
        }
    }

    /**
     * After a consist change, moves current from the rolling stock to the control's active
     * sequence id. Nothing changes when the consist has no control.
     */
    private void updateCurrentFromPlan(RollingStock rollingStock) {
        Locomotive4 leader = rollingStock.getConsist().getControl();
        if (null != leader) {
            updateCurrent(rollingStock, leader.getSequence().getActiveId());
        }
    }

    /**
     * Looks up the "sound.engine" pin and takes its number as milliseconds. If that number is
     * positive and the matching function is on, the loco is set to speed step 1 and the thread
     * blocks for that time before the caller sets its own step.
     */
    private static void silenceSoundEngine(RouteView loco) {
        NamedPinTable pins = loco.getPinTable();
        int idx = pins.indexOfKey("sound.engine");
        if (idx >= 0) {
            int ms = pins.getPin(idx).getNumber();
            if (ms > 0) {
                if (loco.getFunctions().get(idx)) {
                    loco.setSpeedStep(1);
                    Sleeper.sleepMillis(ms);
                }
            }
        }
    }

    /**
     * Moves a stopped loco a set distance by timing a fixed speed step rather than measuring
     * travel. The thread blocks for the whole run. Returns false without moving if the loco is
     * already moving, the distance is NaN or not positive, there is no speed profile, or the
     * profile has no first index.
     */
    private static boolean driveDistance(Locomotive3 loco, float distance) {
        if (0 != loco.getSpeedStep() || Float.isNaN(distance) || distance <= 0.0F) {
            return false;
        }
        SpeedProfile profile = loco.getSpeedProfile();
        if (null == profile) {
            return false;
        }
        int step = profile.getFirstIndex();
        if (step < 0) {
            return false;
        }
        // The search is capped at three steps above the first profile index and at the loco's step
        // count. For example, first index 2 with 128 steps gives a cap of 5.
        int maxStep = Math.min(loco.getSpeedSteps(), step + 3);
        // For longer distances move up to the first step that reaches a usable speed
        if (distance > 10.0F && step < maxStep) {
            do {
                step++;
            } while (profile.speedAt(step) < 1.0F && step < maxStep);
        }
        float scale = loco.getDisplayInfo().getRatio();
        float speed = profile.speedAt(step);
        // Converts the profile speed to cm/s and scales the result by the display ratio, giving
        // milliseconds. For example, ratio 1, distance 20 and 10 cm/s give 1*1000*20/10 = 2000 ms.
        int time = Math.round(scale * 1000.0F * distance / SpeedUnit.DEFAULT.convertFloatTo(SpeedUnit.CM_S, speed));
        Logger lg = LOG;
        if (lg.isLoggable(Level.FINE)) {
            lg.fine("Distance=" + distance + ", step=" + step + ", time=" + time + " ms");
        }
        if (0 == loco.getSpeedStep()) {
            silenceSoundEngine(loco);
        }
        // Sets the step, holds it for the computed time, then sets step 0 and waits a further 50
        // ms. This method returns only after the loco has been told to stop.
        loco.setSpeedStep(step);
        Sleeper.sleepMillis(time);
        loco.setSpeedStep(0);
        Sleeper.sleepMillis(50L);
        return true;
    }

    /**
     * Applies one route phase to a holder and returns whether it applied. START sets AUTOMATIC
     * control only when the route is not active. FINISH calls onRemoved only when the route is
     * active and not already finishing. STOP calls releaseAll only when the route is active. Any
     * other phase returns false.
     */
    private boolean handleSequenceCommand(ModeHolder holder, RoutePhase phase) {
        RouteState state = holder.getRouteState();
        boolean flag = true;
        switch (phase) {
            case START:
                if (!state.isActive()) {
                    holder.setControlType(VehicleControl.AUTOMATIC);
                } else {
                    flag = false;
                }
                break;
            case FINISH:
                if (state.isActive() && !state.isFinishing()) {
                    holder.onRemoved();
                } else {
                    flag = false;
                }
                break;
            case STOP:
                if (state.isActive()) {
                    holder.releaseAll();
                } else {
                    flag = false;
                }
                break;
            default:
                flag = false;
        }
        return flag;
    }

    /**
     * A pulse turns the toggle on and schedules turnOff after the duration. Any other state is
     * applied directly. In both cases the duration is passed to extendDeadline, and a null toggle
     * returns false before anything happens.
     */
    private boolean runSingleFunction(TrackStep step, OutputToggle toggle, TaskScheduler scheduler) {
        if (null == toggle) {
            return false;
        }
        int duration = computeFunctionDuration(step, toggle);
        FunctionState state = step.getDirection();
        if (state.isPulse()) {
            toggle.turnOn();
            scheduler.schedule(() -> toggle.turnOff(), duration);
        } else {
            toggle.apply(state);
        }
        extendDeadline(duration);
        return true;
    }

    /**
     * Like runSingleFunction, but for every toggle that the function resolved to. An empty list
     * counts as failure.
     */
    private boolean runFunctionGroup(TrackStep step, ImmutableList<OutputToggle> toggles, TaskScheduler scheduler) {
        if (toggles.isEmpty()) {
            return false;
        }
        FunctionState state = step.getDirection();
        if (state.isPulse()) {
            // Every toggle is switched on before any turnOff is scheduled. Each off time then uses
            // that toggle's own duration, so with toggle defaults the toggles can end at different
            // times.
            for (OutputToggle toggle : toggles) {
                toggle.turnOn();
            }
            for (OutputToggle toggle : toggles) {
                int duration = computeFunctionDuration(step, toggle);
                scheduler.schedule(toggle::turnOff, duration);
                extendDeadline(duration);
            }
        } else {
            for (OutputToggle toggle : toggles) {
                int duration = computeFunctionDuration(step, toggle);
                toggle.apply(state);
                extendDeadline(duration);
            }
        }
        return true;
    }

    /**
     * Moves a signal from its current head state to the target, either at once or as a fade split
     * into timed level steps. A configured light type with a positive duration from the transition
     * seconds uses the fade path. Returns true in every path.
     */
    private boolean scheduleSpeedRamp(Signal signal, RouteDistance transition, TaskScheduler scheduler) {
        LightType type = signal.getStyle();
        LightState target = transition.getKind();
        int duration = Math.round(transition.getSeconds() * 1000.0F);
        // An unconfigured light type or a duration that rounds to 0 ms or less switches straight
        // to the target. For example, 0.0004 s rounds to 0 ms.
        if (!type.isConfigured() || Float.isNaN(duration) || duration <= 0) {
            signal.switchToState(target);
            return true;
        }
        LightState head = signal.getHead();
        // Subtraction binds tighter than the shift, so this is 1 << (typeBits - stateBits). For
        // example, 8 and 5 give a level step of 8.
        int step = 1 << type.getBits() - signal.getStateObject().getBits();
        int count = type.getChannels();
        // With one channel, a single ramp drives a fixed-rate task. If the ramp has nothing to do,
        // the method returns without switching and without extending the deadline.
        if (1 == count) {
            int from = type.extractLevel(head);
            int to = type.extractLevel(target);
            final SpeedRamp ramp = new SpeedRamp(from, to, step, duration);
            if (ramp.isFinished()) {
                return true;
            }
            final int period = ramp.getInterval();
            final CancellableTask task = new CancellableTask() {
                @Override
                public void run() {
                    // Each tick advances the ramp by step and shows the encoded level. On the
                    // final tick the exact target is shown instead. If the dispatcher has been
                    // cancelled, the task cancels itself without switching.
                    if (!ActionDispatcher.this.isCancelled()) {
                        int index = ramp.advance(step);
                        if (ramp.isFinished()) {
                            signal.switchToState(target);
                        } else {
                            LightState light = type.encodeLevel(index);
                            signal.switchToState(light);
                            return;
                        }
                    }
                    cancel();
                }
            };
            // The fixed-rate schedule's handle is given to the task after scheduling. The first
            // tick comes after one period.
            task.setHandle(scheduler.scheduleAtFixedRate(task, period, period));
        } else {
            // With several channels, each channel gets its own ramp. The first delay is the
            // smallest positive ramp interval.
            final SpeedRamp[] ramps = new SpeedRamp[count];
            int interval = Integer.MAX_VALUE;
            for (int i = 0; i < count; ++i) {
                int from = type.getChannelValue(i, head);
                int to = type.getChannelValue(i, target);
                SpeedRamp ramp = new SpeedRamp(from, to, step, duration);
                int rampInterval = ramp.getInterval();
                if (rampInterval > 0 && rampInterval < interval) {
                    interval = rampInterval;
                }
                ramps[i] = ramp;
            }
            // No ramp has a positive interval, so nothing is scheduled or switched and the
            // deadline is left as it is.
            if (interval == Integer.MAX_VALUE) {
                return true;
            }
            final int firstDelay = interval;
            long start = System.currentTimeMillis();
            // This runnable reschedules itself instead of running at a fixed rate, because each
            // channel steps on its own interval. elapsed counts milliseconds since the fade
            // started.
            scheduler.schedule(new Runnable() {
                private int[] indices = new int[count];
                private int elapsed = firstDelay;

                @Override
                public void run() {
                    if (!isCancelled()) {
                        int delay = Integer.MAX_VALUE;
                        if (elapsed < duration) {
                            for (int i = 0; i < count; ++i) {
                                SpeedRamp ramp = ramps[i];
                                int rampInterval = ramp.getInterval();
                                if (rampInterval > 0) {
                                    // The wait is the time to the nearest next boundary of any
                                    // channel. For example, intervals 30 and 50 with elapsed 30
                                    // give min(30, 50-30) = 20, so elapsed becomes 50.
                                    int next = rampInterval - (elapsed % rampInterval);
                                    if (next < delay) {
                                        delay = next;
                                    }
                                }
                                // jumpTo places each channel at its level for the absolute elapsed
                                // time. Levels therefore come from the time itself, not from
                                // counting ticks.
                                indices[i] = ramp.jumpTo(elapsed);
                            }
                            LightState light = type.encodeAll(indices);
                            signal.switchToState(light);
                            elapsed += delay;
                            // The wait is measured from the wall-clock start, so scheduling
                            // lateness does not pile up. For example, if the target is 50 ms and
                            // 46 ms have passed, the wait is 4 ms.
                            long wait = start + elapsed - System.currentTimeMillis();
                            scheduler.schedule(this, wait);
                        } else {
                            // Once elapsed reaches duration, the exact target is shown and the
                            // chain ends because nothing is rescheduled.
                            signal.switchToState(target);
                        }
                    }
                }
            }, interval);
        }
        // Adds 100 ms to the fade duration when extending the deadline. This call is reached only
        // when a fade was scheduled.
        extendDeadline(duration + 100);
        return true;
    }

    /**
     * Carries out a shunt command on a single vehicle. Locos, cars and wagons all come through
     * here as a RouteView. Returns false when the command kind or its value does not fit the
     * vehicle.
     */
    private boolean applyLocomotiveShunt(SpeedLimit2 command, RouteView vehicle, TaskScheduler scheduler) {
        TrainCommand kind = command.getKind();
        switch (kind) {
            case DIRECTION:
                // DIRECTION needs an active decoder. A nonzero value picks forward or backward by
                // its sign, while NaN or 0 calls refreshDirection.
                if (vehicle.isDecoderActive()) {
                    float value = command.getSpeed();
                    if (!(Float.isNaN(value) || value == 0.0F)) {
                        Direction direction = value > 0.0F ? Direction.FORWARD : Direction.BACKWARD;
                        vehicle.setDirection(direction);
                    } else {
                        vehicle.refreshDirection();
                    }
                    break;
                }
                return false;
            // STOP calls halt() and HALT calls stop(). This pairing is the reverse of the train
            // variant, where STOP sets acceleration 0 and HALT sets -1.
            case STOP:
                vehicle.halt();
                break;
            case HALT:
                vehicle.stop();
                break;
            case STEP:
                // The step is rounded and must lie between 0 and the vehicle's step count. A start
                // from standstill to any step above 1 first runs silenceSoundEngine.
                if (command.hasSpeed()) {
                    int speedStep = Math.round(command.getSpeed());
                    if (speedStep >= 0 && speedStep <= vehicle.getSpeedSteps()) {
                        if (speedStep > 1) {
                            if (0 == vehicle.getSpeedStep()) {
                                silenceSoundEngine(vehicle);
                            }
                        }
                        vehicle.setSpeedStep(speedStep);
                        break;
                    }
                }
                return false;
            case SPEED:
                if (!command.hasSpeed()) {
                    return false;
                }
                // SPEED and DISTANCE only work on a Locomotive3. Other vehicles return false.
                if (vehicle instanceof Locomotive3) {
                    Locomotive3 loco = (Locomotive3) vehicle;
                    loco.setSpeed(command.getSpeed());
                } else {
                    return false;
                }
                break;
            case DISTANCE:
                if (vehicle instanceof Locomotive3) {
                    Locomotive3 loco = (Locomotive3) vehicle;
                    // If no value is given, the distance defaults to 5.
                    float distance = command.hasSpeed() ? command.getSpeed() : 5.0F;
                    return driveDistance(loco, distance);
                } else {
                    return false;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Carries out a shunt command on a whole train. JOIN and SPLIT go through the consist control
     * and then repoint current. Every other kind acts on the train or its lead locomotive.
     */
    private boolean applyTrainShunt(SpeedLimit2 command, RollingStock train, TaskScheduler scheduler) {
        Train loco;
        TrainCommand kind = command.getKind();
        switch (kind) {
            case DIRECTION:
                // Direction changes only while the train's speed is exactly 0. NaN or 0 reverses
                // the current direction, and any other value picks forward or backward by its
                // sign.
                if (train.getSpeed() == 0.0F) {
                    float value = command.getSpeed();
                    Direction direction = Float.isNaN(value)
                            || value == 0.0F ? train.getDirection().reverse()
                            : (value > 0.0F ? Direction.FORWARD : Direction.BACKWARD);
                    train.setLink(direction);
                } else {
                    return false;
                }
                break;
            case STOP:
                train.setAcceleration(0.0F);
                break;
            case HALT:
                train.setAcceleration(-1.0F);
                break;
            case DISTANCE:
                if (!command.hasSpeed()) {
                    return false;
                }
                loco = train.getRoute().getLeadLocomotive();
                if (null != loco) {
                    float distance = command.getSpeed();
                    return driveDistance(loco, distance);
                }
                return false;
            // JOIN can first drive the lead locomotive a positive distance under MANUAL control
            // and then restore the previous control type. The join goes ahead even if
            // driveDistance returns false or there is no lead locomotive.
            case JOIN:
                Locomotive4 leader = train.getConsist().getControl();
                if (null != leader) {
                    if (command.hasSpeed()) {
                        float distance = command.getSpeed();
                        if (distance > 0.0F) {
                            loco = train.getRoute().getLeadLocomotive();
                            if (null != loco) {
                                VehicleControl control = train.getControlType();
                                train.updateControlType(VehicleControl.MANUAL);
                                driveDistance(loco, distance);
                                train.updateControlType(control);
                            }
                        }
                    }
                    leader.join(train, null);
                    // After the join, the train may no longer be the active unit, so current moves
                    // to the control's active id.
                    updateCurrent(train, leader.getSequence().getActiveId());
                    break;
                } else {
                    return false;
                }
            case SPLIT:
                leader = train.getConsist().getControl();
                if (null != leader) {
                    // The split position comes from the rounded value, or 0 when there is none. A
                    // nonzero position is negated for a backward-facing train. For example, 3
                    // becomes -3.
                    int position = 0;
                    if (command.hasSpeed()) {
                        position = Math.round(command.getSpeed());
                    }
                    if (position != 0 && train.getDirection().isBackward()) {
                        position = -position;
                    }
                    leader.split(train, position);
                    updateCurrent(train, leader.getSequence().getActiveId());
                    break;
                } else {
                    return false;
                }
            case SPEED:
                if (command.hasSpeed()) {
                    float speed = command.getSpeed();
                    // The speed must lie between 0 and the train's maximum from LocoUtils. It is
                    // passed to setAcceleration.
                    if (speed >= 0.0F && speed <= LocoUtils.getMaxSpeed(train)) {
                        train.setAcceleration(speed);
                        break;
                    }
                }
                return false;
            default:
                return false;
        }
        return true;
    }

    /**
     * The step index is the duration. An index of 0 falls back to the toggle's own value.
     * Directional steps get at least 100, so index 0 with a toggle value of 40 gives 100.
     */
    private int computeFunctionDuration(TrackStep step, OutputToggle toggle) {
        int duration = step.getIndex();
        if (duration == 0) {
            duration = toggle.getValue();
        }
        if (step.isDirectional()) {
            duration = Math.max(duration, 100);
        }
        return duration;
    }

    @Override
    public boolean runItem(IdentifiedElement element, TaskScheduler scheduler) {
        if (element instanceof TypedElement) {
            TypedElement typed = (TypedElement) element;
            Block block = typed.getTarget();
            ObjectType type = typed.getType3();
            // The block switches only if it can reach the requested type. The deadline is extended
            // by the block's index.
            if (null != block && block.isReachable(type)) {
                block.switchToState(type);
                int index = block.getIndex();
                if (block instanceof Decoder) {
                    if (type instanceof SoundState) {
                        if (((SoundState) type).isPlay()) {
                            // For a Decoder playing sound, getLength3() is multiplied by 1000 and
                            // rounded. The larger of that value and the index extends the
                            // deadline. For example, 2.5 and index 300 give 2500.
                            int length = Math.round(((Decoder) block).getLength3() * 1000.0F);
                            extendDeadline(length > index ? length : index);
                        }
                    }
                }
                extendDeadline(block.getIndex());
                return true;
            } else {
                return false;
            }
        } else if (element instanceof LightItem) {
            LightItem item = (LightItem) element;
            Signal signal = item.getTarget();
            if (null != signal) {
                RouteDistance transition = item.getConfig();
                // A signal fade is built from the LightItem's RouteDistance config.
                return scheduleSpeedRamp(signal, transition, scheduler);
            } else {
                return false;
            }
        } else if (element instanceof AccessoryChangeEvent) {
            AccessoryChangeEvent event = (AccessoryChangeEvent) element;
            Block block = event.getTarget();
            if (null != block) {
                ControlCycler.advance(block, true);
            } else {
                return false;
            }
        } else if (element instanceof TrackRouteState2) {
            TrackRouteState2 state = (TrackRouteState2) element;
            TrainController controller = state.getTarget();
            if (null != controller) {
                controller.setRouteState(state.getRouteNode());
                return true;
            } else {
                return false;
            }
        } else if (element instanceof FunctionCommand) {
            FunctionCommand command = (FunctionCommand) element;
            TrackStep step = command.getStep();
            Platform2 function = step.getElement();
            SortableObject o = command.getOwner();
            if (null == o) {
                o = getCurrent();
            }
            // Each function type needs the owner, or current when there is no owner, to be of a
            // matching class. Otherwise the action returns false.
            switch (command.getFunctionType()) {
                case TRAIN_FUNCTION:
                    if (o instanceof RollingStock) {
                        RollingStock rollingStock = (RollingStock) o;
                        ImmutableList<OutputToggle> toggles = ConnectionResolver.resolve(rollingStock, function);
                        if (!runFunctionGroup(step, toggles, scheduler)) {
                            return false;
                        }
                        // After a function whose name starts with "decouple", the thread waits 100
                        // ms and then moves current to the consist's active unit.
                        if (function.getName().startsWith("decouple")) {
                            Sleeper.sleepMillis(100L);
                            updateCurrentFromPlan(rollingStock);
                        }
                        return true;
                    } else {
                        return false;
                    }
                case LOCOMOTIVE_FUNCTION:
                    if (o instanceof Train) {
                        OutputToggle toggle = ConnectionResolver.findByName((Train) o, function);
                        return runSingleFunction(step, toggle, scheduler);
                    } else {
                        return false;
                    }
                case WAGON_FUNCTION:
                    if (o instanceof RouteLink) {
                        OutputToggle toggle = ConnectionResolver.findByName((RouteLink) o, function);
                        return runSingleFunction(step, toggle, scheduler);
                    } else {
                        return false;
                    }
                case CAR_FUNCTION:
                    if (o instanceof TrackPiece2) {
                        OutputToggle toggle = ConnectionResolver.findByName((TrackPiece2) o, function);
                        return runSingleFunction(step, toggle, scheduler);
                    } else {
                        return false;
                    }
            }
        } else if (element instanceof TypedConnection) {
            TypedConnection connection = (TypedConnection) element;
            SpeedLimit2 command = connection.getConnector();
            SortableObject o = connection.getTarget();
            if (null == o) {
                o = getCurrent();
            }
            // Train shunts use the train variant. Loco, car and wagon shunts all use
            // applyLocomotiveShunt.
            switch (connection.createState()) {
                case TRAIN_SHUNT:
                    if (o instanceof RollingStock) {
                        RollingStock train = (RollingStock) o;
                        return applyTrainShunt(command, train, scheduler);
                    } else {
                        return false;
                    }
                case LOCOMOTIVE_SHUNT:
                    if (o instanceof Train) {
                        Train loco = (Train) o;
                        return applyLocomotiveShunt(command, loco, scheduler);
                    } else {
                        return false;
                    }
                case CAR_SHUNT:
                    if (o instanceof TrackPiece2) {
                        TrackPiece2 car = (TrackPiece2) o;
                        return applyLocomotiveShunt(command, car, scheduler);
                    } else {
                        return false;
                    }
                case WAGON_SHUNT:
                    if (o instanceof RouteLink) {
                        RouteLink wagon = (RouteLink) o;
                        return applyLocomotiveShunt(command, wagon, scheduler);
                    } else {
                        return false;
                    }
            }
        } else if (element instanceof TrackedItem) {
            TrackedItem item = (TrackedItem) element;
            Speed speed = item.getTracker();
            SortableObject o = item.getTarget();
            if (null == o) {
                o = getCurrent();
            }
            switch (item.createState()) {
                // Only LANE_SPEED is handled. It sets the RailDevice's scale from the tracker's
                // km/h value.
                case LANE_SPEED:
                    if (o instanceof RailDevice) {
                        RailDevice device = (RailDevice) o;
                        device.setScale(speed.getKmh());
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } else if (element instanceof ElementBase) {
            ElementBase base = (ElementBase) element;
            // The target is cast to TrackSection before any type check. A Locomotive4 selects its
            // active train, and a RailDevice selects the car at its first position.
            TrackSection section = (TrackSection) base.getTarget();
            if (section instanceof Locomotive4) {
                Locomotive4 locomotive = (Locomotive4) section;
                TrainAssignment assignment = locomotive.getSequence().getActiveTrain();
                SortableObject o = assignment != null ? assignment.getTrain() : null;
                this.current.set(o);
                return true;
            } else if (section instanceof RailDevice) {
                RailDevice device = (RailDevice) section;
                CarPosition position = device.getPosition2().getFirst();
                // A missing or reserved first position sets current to null, which clears the
                // selection.
                SortableObject o = (position != null && !position.isReserved()) ? position.getCar() : null;
                this.current.set(o);
                return true;
            }
        } else if (element instanceof SettingsItem) {
            SettingsItem item = (SettingsItem) element;
            RelayState settings = item.getSettings();
            SortableObject o = item.getTarget();
            if (null == o) {
                o = getCurrent();
            }
            // BLOCK_ACTIVE and LANE_ACTIVE both set the section's locked flag from the settings'
            // active flag.
            switch (item.createState()) {
                case BLOCK_ACTIVE:
                case LANE_ACTIVE:
                    if (o instanceof TrackSection) {
                        TrackSection section = (TrackSection) o;
                        section.setLocked(settings.isActive());
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } else if (element instanceof TrainRoute) {
            TrainRoute route = (TrainRoute) element;
            RollingStock train = route.getTarget();
            if (null == train) {
                SortableObject o = getCurrent();
                if (o instanceof RollingStock) {
                    train = (RollingStock) o;
                }
            }
            // Route orders need a locked train. Locked details become the train's driver.
            if (null != train && train.isLocked()) {
                TrainType details = route.getDetails();
                boolean flag = null != (details) && details.isLocked();
                if (flag) {
                    train.setDriver(details);
                }
                Locomotive locomotive = route.getSecondary();
                if (null != locomotive) {
                    Schedule schedule = train.getSchedule();
                    // A named secondary locomotive must be locked and accepted by the schedule.
                    // The schedule is replaced only when it names a different locomotive.
                    if (!locomotive.isLocked() || !schedule.accepts(locomotive)) {
                        return false;
                    }
                    if (schedule.getLocomotive() != locomotive) {
                        train.setSchedule(schedule.withLocomotive(locomotive));
                    }
                } else if (flag) {
                    Schedule schedule;
                    if (null != (schedule = train.getSchedule()).getLocomotive()) {
                        train.setSchedule(schedule.withLocomotive(null));
                    }
                }
                // Whether the action took effect is decided by the route's phase.
                return this.handleSequenceCommand(train, route.getHolder());
            } else {
                return false;
            }
        } else if (element instanceof TrainBlockRoute) {
            return tryExecuteOrder((TrainBlockRoute) element, false);
        } else if (element instanceof ShuntTrainRoute) {
            return tryExecuteOrder((ShuntTrainRoute) element, true);
        } else if (element instanceof CarRoute) {
            CarRoute route = (CarRoute) element;
            TrackPiece2 car = route.getTarget();
            if (null == car) {
                SortableObject o = getCurrent();
                if (o instanceof TrackPiece2) {
                    car = (TrackPiece2) o;
                }
            }
            // Car routes need an active car. A named stop must be locked and already in the car's
            // routes before it becomes the root, and with no stop named any root is cleared.
            if (null != car && car.isActive()) {
                Locomotive2 stop = route.getSecondary();
                if (null != stop) {
                    StopSelection stops = car.getRoutes();
                    if (!stop.isLocked() || !stops.contains(stop)) {
                        return false;
                    }
                    if (stops.getRoot() != stop) {
                        car.setRoutes(stops.withStop(stop));
                    }
                } else {
                    StopSelection stops;
                    if (null != (stops = car.getRoutes()).getRoot()) {
                        car.setRoutes(stops.withStop(null));
                    }
                }
                return handleSequenceCommand(car, route.getHolder());
            } else {
                return false;
            }
        } else if (element instanceof CarPermission) {
            CarPermission event = (CarPermission) element;
            TrackPiece2 car = event.getTarget();
            SortableObject o;
            if (null == car) {
                o = getCurrent();
                if (o instanceof TrackPiece2) {
                    car = (TrackPiece2) o;
                }
            }
            if (null != car) {
                RailDevice device = event.getSection();
                if (null != device) {
                    Permission permission = event.getAnchor();
                    TurnoutSet turnouts = car.getPermissions();
                    // The XOR lets an inverted set store denials. For example, allowed with an
                    // inverted set gives false, so the device is removed.
                    TurnoutSet updated = permission.isAllowed() ^ turnouts.isInverted() ? turnouts.with(device) : turnouts.without(device);
                    // The car is written back only when with or without returned a different
                    // object.
                    if (updated != turnouts) {
                        car.setPermissions(updated);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (element instanceof TrainPermissionEvent) {
            TrainPermissionEvent event = (TrainPermissionEvent) element;
            RollingStock train = event.getTarget();
            if (null == train) {
                SortableObject o = getCurrent();
                if (o instanceof RollingStock) {
                    train = (RollingStock) o;
                }
            }
            if (null == train) {
                return false;
            }
            Locomotive4 locomotive = event.getSection();
            if (null != locomotive) {
                Permission permission = event.getAnchor();
                ActionSet actions = train.getBrake();
                // Same XOR rule as for car permissions, applied to the train's brake set.
                ActionSet updated = permission.isAllowed() ^ actions.isInverted() ? actions.with(locomotive) : actions.without(locomotive);
                if (updated != actions) {
                    train.setBrake(updated);
                }
                return true;
            } else {
                return false;
            }
        } else if (element instanceof StationStateKey) {
            StationStateKey key = (StationStateKey) element;
            Accessory accessory = key.getTarget();
            if (null != accessory) {
                StationState state = key.getStation();
                // A known state is set directly. An unknown one cycles the accessory's stage
                // instead.
                if (state.isKnown()) {
                    accessory.setState(state);
                } else {
                    ControlCycler.cycleStage(accessory);
                }
                return true;
            } else {
                return false;
            }
        } else if (element instanceof IntersectionEvent) {
            IntersectionEvent event = (IntersectionEvent) element;
            Turnout turnout = event.getTarget();
            if (null != turnout) {
                IntersectionState state = event.getState();
                // A known position is set directly. An unknown one cycles the turnout's auto mode.
                if (state.isKnown()) {
                    turnout.setPosition(state);
                } else {
                    ControlCycler.cycleAutoMode(turnout);
                }
                return true;
            } else {
                return false;
            }
        } else if (element instanceof TimeEvent) {
            TimeEvent event = (TimeEvent) element;
            event.applyTime();
            return true;
        } else if (element instanceof SystemAction) {
            ((SystemAction) element).execute();
            return true;
        } else if (element instanceof CommandLineItem) {
            String command = ((CommandLineItem) element).getCommand();
            try {
                // The command runs through CommandExecution. Success logs the output at INFO and
                // returns true.
                CommandExecution commandExecution = CommandExecution.executeCommand(command);
                if (commandExecution.isSuccess()) {
                    Logger lg = LOG;
                    if (lg.isLoggable(Level.INFO)) {
                        lg.info(command + "\n" + commandExecution.getOutputText());
                    }
                    return true;
                }
                // A failed command logs its exit code and output. Both this and an IOException end
                // at the final false.
                Logger lg = LOG;
                if (lg.isLoggable(Level.WARNING)) {
                    lg.warning("Error (" + commandExecution.getExitCode() + "): " + command + "\n" + commandExecution.getOutputText());
                }
            } catch (IOException e) {
                LOG.warning(e.getMessage());
            }
        }
        return false;
    }

    @Override
    public int nextDelay(IdentifiedElement element, boolean flag) {
        int id = element.getId();
        return id < 0 ? (remainingDelay() - id) : id;
    }

    /**
     * @return the current
     */
    public SortableObject getCurrent() {
        // May return null when nothing is selected.
        return current.get();
    }
}
