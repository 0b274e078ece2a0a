package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.BlockObserver;
import app.model.Category;
import app.model.Scale;
import app.signal.ItemSource;
import app.signal.LocomotiveListener;
import c.a.n.e.table.TrackNode;

/**
 * Block-like track section with stock, booster, signal, feedback and property access. Setters pair
 * with the getters of the same type.
 */
public interface Locomotive4 extends TrackSection, PropertyStore<Locomotive4, BlockProperty, BlockObserver>,
        ItemSource<BlockFlag>, LocomotiveElement, AddressedItem {
    /**
     * Shared constant set holding only ELECTRIFIED.
     */
    BitEnumSet<BlockFlag> DEFAULT_MODE = BitEnumSet.of(BlockFlag.ELECTRIFIED);

    float getPower();

    /**
     * The block beyond the PREV side.
     */
    Locomotive4 getNextParent();


    Category getGauge();

    void setPolarity(Polarity polarity);

    void setNextSideInfo(BlockSideInfo side);

    void setSequence(TrainSequence trainSequence);

    /**
     * Combiners run against the EmptyAwareSet type that getConnection and requestConnection use.
     */
    boolean updateConnection(Combiner<Locomotive4, EmptyAwareSet> combiner);

    float getSlope();

    FeedbackSet2 getFeedbacks();

    boolean updateSideInfo(TrainSequence trainSequence);

    void setBooster(Booster booster);

    /**
     * getTrackNode and getNode both return a TrackNode.
     */
    TrackNode getNextNode();

    void setShuntDistance(float scale);

    SignalSource getRelay();

    Booster getBooster();

    void attach(LocomotiveListener locomotiveListener);

    AddressChain getAddressChain();

    /**
     * Requests the block's parent through the registry (nothing without one).
     */
    void setParent(Locomotive4 locomotive);

    boolean updateSequence(TrackItemListener trackItemListener);

    boolean setStatus(BoosterState boosterState);

    TrainSequence getSequence();

    BoosterState getStatus();

    Capability getCapability();

    /** The scale of the layout this block belongs to. */
    Scale getDisplayInfo();

    void setDirection(BlockDirection blockDirection);

    @Override
    ClearableHolder<Locomotive4> getElements();

    void requestStatus(BoosterState boosterState);

    void removeTrackRoutes(RollingStock rs);

    /**
     * Splits the train into two at a vehicle index.
     */
    void split(RollingStock rollingStock, int offset);

    void setSlope(float weight);

    boolean setEnabled(boolean term);

    BlockDirection getDirection();

    Polarity getPolarity();

    EmptyAwareSet getConnection();

    /**
     * The block beyond the NEXT side.
     */
    Locomotive4 getParentTrack();

    SignalAspect getNextSignal();

    /**
     * Takes the same CrossingLocation type that getCrossing returns.
     */
    void setCrossing(CrossingLocation trackNode);

    SignalAspect getPrevSignal();

    void setStation(Accessory accessory);

    boolean isElectrified();

    CrossingLocation getCrossing();

    void setRelay(SignalSource signalSource);


    void setCapability(Capability locomotiveCapability);

    /**
     * setBlockInfo and setSideInfo both take a BlockSideInfo, each read back by its own getter.
     */
    void setPrevSideInfo(BlockSideInfo area);

    Accessory getAccessory();

    ControlType getCategory();

    void join(RollingStock rollingStock, RollingStock rollingStock2);

    boolean updateSideInfoWith(TrackItemListener trackItemListener);

    /**
     * Aspect checks are per track side, the same pairing setAspect-style calls use on RailDevice.
     */
    boolean updateSignal(SignalAspect signalAspect, TrackSide trackSide);

    /**
     * Requests the adjacent reservation flag through the registry (nothing without one).
     */
    void requestBlocked(boolean variation);

    /**
     * Requests the release flag through the registry (nothing without one).
     */
    void setBlocked(boolean enabled);

    void setMargin(float speedFactor);

    void setGauge(Category category);

    void requestConnection(EmptyAwareSet emptyAwareSet);

    boolean updateConnectionLocked(Combiner<Locomotive4, EmptyAwareSet> combiner);

    TrackNode getPrevNode();

    void detachTrain(RollingStock rollingStock);

    float getSpeed();


    void setFeedbacks(FeedbackSet2 feedbackSet);

    boolean setConnectionIfChanged(EmptyAwareSet emptyAwareSet);

    void setAddress(AddressChain address);

    /**
     * The address of the block's chain (its key in the per-address index), 0 without a chain.
     */
    int getTypeCode();


    /**
     * The side info of the NEXT side.
     */
    @Override
    BlockSideInfo getSignalState();

    /**
     * The side info of the PREV side.
     */
    @Override
    BlockSideInfo getLinks();

    /**
     * The side the block's active train travels to, NONE without an active train.
     */
    TrackSide getFeedbackState();
}
