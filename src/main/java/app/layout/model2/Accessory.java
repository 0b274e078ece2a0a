/*
 * Declares what an accessory offers: a property store of DecoderProperty2 values that notifies
 * StationListener instances, and an item source over Station. Implementations carry an address, a
 * RollingStock source, a decoder SelectionMode, a BlockList group, a StationTrainTypes mode and a
 * StationState, and accept a TrackRouteFeedbackListener.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.StationListener;
import app.pathing.SelectionMode;
import app.signal.ItemSource;
import app.signal.TrackRouteFeedbackListener;

/**
 * An accessory stores DecoderProperty2 properties, notifies StationListener, and acts as an item
 * source over Station.
 */
public interface Accessory extends PropertyStore<Accessory, DecoderProperty2, StationListener>, ItemSource<Station> {

    /**
     * A constant empty BitEnumSet of Station; as an interface field it is implicitly static and
     * final, so every implementation shares it.
     */
    public static final BitEnumSet<Station> TYPE_TOKEN = BitEnumSet.noneOf(Station.class);
    
    void setState(StationState state);

    public boolean hasOption(TrainSource option);

    public void setAddress(int address);

    public void setSource(RollingStock source);

    public void setDecoder(SelectionMode mode);

    public int getSize();

    public void setGroup(BlockList group);

    public SelectionMode getDecoder();

    public BlockList getGroup();

    public StationType getStationType();

    public void setListener(TrackRouteFeedbackListener listener);

    /**
     * Narrows the inherited element accessor to a ClearableHolder of Accessory.
     */
    @Override
    public ClearableHolder<Accessory> getElements();

    public StationState getState();

    public void setMode(StationTrainTypes mode);

    public StationTrainTypes getMode();

    public boolean applyState(StationState state);
}
