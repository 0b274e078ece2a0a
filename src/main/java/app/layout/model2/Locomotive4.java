package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.BlockObserver;
import app.model.Category;
import app.signal.ItemSource;
import app.signal.LocomotiveListener;
import c.a.n.e.table.TrackNode;

/**
 * Block-like track section with stock, booster, signal, feedback and property access. Setters pair
 * with the getters of the same type.
 */
public interface Locomotive4 extends TrackSection, PropertyStore<Locomotive4, BlockProperty, BlockObserver>,
        ItemSource<BlockFlag>, LocomotiveElement {
    /**
     * Shared constant set holding only ELECTRIFIED.
     */
    BitEnumSet<BlockFlag> DEFAULT_MODE = BitEnumSet.of(BlockFlag.ELECTRIFIED);

    float getPower();

    /**
     * copy and duplicate return a Locomotive4, while copyFrom changes this instance in place.
     */
    Locomotive4 copy();

    BlockSideInfo getSideInfo();

    Category getCategory();

    void setPolarity(Polarity polarity);

    void setSideInfo(BlockSideInfo side);

    void setTrainSequence(TrainSequence trainSequence);

    /**
     * Combiners run against the EmptyAwareSet type that getElementSet and setElements use.
     */
    boolean matchesCombiner(Combiner<Locomotive4, EmptyAwareSet> combiner);

    float getWeight();

    FeedbackSet2 getFeedbackSet();

    boolean containsTrain(TrainSequence trainSequence);

    void setBooster(Booster booster);

    /**
     * getTrackNode and getNode both return a TrackNode.
     */
    TrackNode getTrackNode();

    void setSpeedScale(float scale);

    SignalSource getSignalSource();

    Booster getBooster();

    void addListener(LocomotiveListener locomotiveListener);

    void copyFrom(Locomotive4 locomotive);

    boolean addItemListener(TrackItemListener trackItemListener);

    boolean matchesBoosterState(BoosterState boosterState);

    TrainSequence getTrainSequence();

    BoosterState getBoosterState();

    Capability getCapability();

    void setBlockDirection(BlockDirection blockDirection);

    @Override
    ClearableHolder<Locomotive4> getElements();

    void setBoosterState(BoosterState boosterState);

    void addStock(RollingStock rs);

    /**
     * Unlike addStock, this places the stock at a given offset.
     */
    void insertStock(RollingStock rollingStock, int offset);

    void setWeight(float weight);

    boolean updateFlag(boolean term);

    BlockDirection getDirection();

    Polarity getPolarity();

    EmptyAwareSet getElementSet();

    Locomotive4 duplicate();

    SignalAspect getAspect();

    /**
     * Takes the same CrossingLocation type that getLocation returns.
     */
    void setLocation(CrossingLocation trackNode);

    SignalAspect getLastAspect();

    void setAccessory(Accessory accessory);

    boolean isElectrified();

    CrossingLocation getLocation();

    void setSignalSource(SignalSource signalSource);

    void setEnabled(boolean enabled);

    void setCapability(Capability locomotiveCapability);

    /**
     * setBlockInfo and setSideInfo both take a BlockSideInfo, each read back by its own getter.
     */
    void setBlockInfo(BlockSideInfo area);

    Accessory getAccessory();

    void swapStocks(RollingStock rollingStock, RollingStock rollingStock2);

    boolean removeItemListener(TrackItemListener trackItemListener);

    /**
     * Aspect checks are per track side, the same pairing setAspect-style calls use on RailDevice.
     */
    boolean isAspectAllowed(SignalAspect signalAspect, TrackSide trackSide);

    void setRunning(boolean variation);

    void setSpeedFactor(float speedFactor);

    void setCategory(Category category);

    void setElements(EmptyAwareSet emptyAwareSet);

    boolean matchesAll(Combiner<Locomotive4, EmptyAwareSet> combiner);

    TrackNode getNode();

    void removeStock(RollingStock rollingStock);

    float getSpeed();

    BlockSideInfo getBlockInfo();

    void setFeedbackSet(FeedbackSet2 feedbackSet);

    boolean containsElements(EmptyAwareSet emptyAwareSet);
}
