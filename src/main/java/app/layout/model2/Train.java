package app.layout.model2;

import app.event.listener.LocomotiveChangeListener;
import app.collect.immutable.BitEnumSet;
import app.signal.ItemSource;
import app.signal.TrackRouteListener;
import app.model.Scale;
import loco.protocol.Address;

/**
 * Combines property storage keyed by LocomotiveProperty, LocomotiveChangeListener observers, DetectionType2
 * item sourcing and block context.
 */
public interface Train extends PropertyStore<Train, LocomotiveProperty, LocomotiveChangeListener>, ItemSource<DetectionType2>, TrainBlockContext, Locomotive3, InterfaceDevice {
    /**
     * Shared constant holding no DetectionType2 values.
     */
    public static final BitEnumSet<DetectionType2> VEHICLE_TYPE = BitEnumSet.noneOf(DetectionType2.class);

    void attach(SpeedProfile link, Direction side);

    void setBody(LocomotiveType type);

    SpeedProfile findLink(Direction side);

    void setTimetable(Polarity dccRoute);

    Polarity getTimetable();

    @Override
    void setDisplay(Address address);

    /**
     * The decoder address under the name that the protocol writer, drivers and route utilities
     * use; the same value as {@link #getDecoder()}.
     */
    default Address getLevel() {
        return getDecoder();
    }

    void setCarCount(int count);

    int getCarCount();

    void setConfig(TrackRouteListener structure);

    Direction getAnchor();

    LocomotiveType getBody();

    @Override
    void halt();

    /**
     * The remote's "next" key on a moving train: its desired speed is requested again.
     */
    default void updateSpeed() {
        setSpeed(getSpeed());
    }

    /**
     * The remote's "next" key on a stopped train: the first decoder step starts it.
     */
    default void startMoving() {
        setSpeedStep(1);
    }

    /**
     * The decoder address (DECODER property).
     */
    Address getDecoder();

    /**
     * RouteView's decoder getter: the DECODER property (getDecoder).
     */
    @Override
    default Address getAddressInfo() {
        return getDecoder();
    }
}
