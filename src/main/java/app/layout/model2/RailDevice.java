/*
 * Contract for a rail device track section. It is a property store keyed by PropertyKey3 with
 * intersection listeners, an item source of lane types, a rail element and an interface device.
 * Beyond that it exposes settable scale, weight, counts, lane position, side info, feedbacks and
 * waiting chance, plus combiner- and handler-based updates of its track signal set and cars.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.signal.CarList;
import app.signal.ItemSource;
import app.signal.TrainListener2;

public interface RailDevice extends TrackSection, PropertyStore<RailDevice, PropertyKey3, IntersectionListener>,
        ItemSource<LaneType2>, RailElement, InterfaceDevice {
    /**
     * Empty lane-type set, shared by every implementation as an interface constant.
     */
    BitEnumSet<LaneType2> LANE_TYPES = BitEnumSet.noneOf(LaneType2.class);

    void setScale(float scale);

    int getWeight();

    /**
     * Returns the same LaneSideInfo type that setDirection and setPrevSideInfo accept.
     */
    LaneSideInfo getSignalState();

    /**
     * Overloaded with the LaneDirection form below; this one takes cars and reports a boolean, the
     * other returns nothing.
     */
    boolean setPosition(CarList cars);

    void setPosition(LaneDirection position);

    WaitingChance getLayout();

    void setDirection(LaneSideInfo aspect);

    void setPrevSideInfo(LaneSideInfo whenReversed);

    /**
     * applyMode, applyModifier and updateMode work on the TrackSignalSet type that getTrackRef
     * returns.
     */
    boolean applyMode(TrackSignalSet track);

    FeedbackSet2 getOwner3();

    int getCount();

    float getSpeed();

    void requestChange(SignalAspect aspect, TrackSide side);

    void setType(LaneType laneType);

    LaneType getState();

    boolean applyModifier(Combiner<RailDevice, TrackSignalSet> combiner);

    /**
     * Narrows the element holder to rail devices.
     */
    @Override
    ClearableHolder<RailDevice> getElements();

    void setMaxCount(int count);

    TrackSide getFilter();

    TrackSignalSet getTrackRef();

    LaneDirection getPosition();

    SignalAspect getFrontState();

    SignalAspect getRearState();

    void attach(TrainListener2 trainListener2);

    boolean updateMode(Combiner<RailDevice, TrackSignalSet> combiner);

    void setWeight(int id);

    boolean handleState(SignalAspect aspect, TrackSide side);

    void setWait(WaitingChance layoutRef);

    void requestPosition(CarList carList);

    CarList getPosition2();

    boolean applyAction(Handler handler);

    LaneSideInfo getLinks();

    void setFeedbacks(FeedbackSet2 feedbackSet);

    boolean updatePosition(Handler handler);
}
