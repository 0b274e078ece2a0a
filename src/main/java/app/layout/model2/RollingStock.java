package app.layout.model2;

import app.pathing.RouteState;
import app.pathing.RouteInfo;
import app.collect.immutable.BitEnumSet;
import app.event.listener.TrainObserver;
import app.model.Category;
import app.model.Scale;
import app.signal.FunctionSet;
import app.signal.ItemSource;
import app.signal.Locomotive3;

/**
 * Vehicle stored as properties keyed by PropertyKey4, observed through TrainObserver, exposing
 * DetectionType items.
 */
public interface RollingStock extends PropertyStore<RollingStock, PropertyKey4, TrainObserver>, ItemSource<DetectionType>, ModeHolder {
    /**
     * Shared constant holding no DetectionType values.
     */
    public static final BitEnumSet<DetectionType> ITEM_TYPE = BitEnumSet.noneOf(DetectionType.class); 
    
    boolean applyActualSpeed(float position);

    float getLength();
    
    void reset();

    Train2 getRoute();
    
    VehicleSide getLimits();

    /**
     * Sets the CABIN side (getLimits' value; BaseTrain).
     */
    void setCabin(VehicleSide cabin);
    
    ActionSet getThrottle();

    BlockReservation getConsist();

    ActionSet getBrake();

    SpeedLimit getCouplers();
    
    void setRoute(Train2 train);

    void setDriver(TrainType driver);

    TrainType getDriver();

    void setMotion(Category train);

    Category getMotion();

    void setConsist(BlockReservation element);

    boolean applyConsist(BlockReservation element);

    boolean setControl(VehicleControl control);

    void setBrake(ActionSet train);

    void setSpeed(float speed);

    void setTimer(FunctionSet functions);
    
    FunctionSet getTimer();

    void setSchedule(Schedule condition);

    void setLink(Direction side);

    Schedule getSchedule();

    boolean applyDirection(Direction side);

    float getWeight();

    void setOwner(Locomotive3 vehicleRef);

    void setPosition(float position, float length);

    void setAcceleration(float acceleration);

    void enter(TrainBlockChange timer, Locomotive4 block);

    float getSpeed();

    /**
     * move takes the same timer and block as enter, plus the control mode.
     */
    void move(TrainBlockChange timer, Locomotive4 block, VehicleControl loco);

    Direction getDirection();

    boolean setDesiredSpeed(float from, float to);

    Scale getDisplayInfo();

    FeedbackOffsets getBlock();

    /**
     * The address of the train's lead locomotive.
     */
    default int getAddress() {
        return getRoute().getLeadLocomotive().getAddress();
    }

    /**
     * Whether the train is moving: its speed is not 0.
     */
    default boolean isDriving() {
        return getSpeed() != 0.0F;
    }

    /**
     * The train's lock state: that of its assignment in its control block (the block that
     * controls it, as LocoUtils reads it); UNKNOWN without a control block or an assignment there.
     */
    default LockState getLockState() {
        Locomotive4 control = getConsist().getControl();
        TrainAssignment assignment = control != null ? control.getSequence().findTrain(this) : null;
        return assignment != null ? assignment.getState() : LockState.UNKNOWN;
    }

}
