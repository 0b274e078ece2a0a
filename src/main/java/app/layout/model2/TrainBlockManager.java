/*
 * Block registry contract: looks blocks up by name or by card and number, applies train sequences,
 * signal aspects, waits, booster state and wiring to a given block, and returns the point list for
 * an accessory.
 */
package app.layout.model2;

import app.event.listener.BlockListener;
import app.signal.PointList;
import app.station.Accessory;

public interface TrainBlockManager extends RouteSlot<Locomotive4, BlockListener>, NameLookup<Locomotive4> {

    void applyTrains(Locomotive4 block, TrainSequence blocked);

    void applySignalAspect(Locomotive4 block, SignalAspect signal, TrackSide side);

    void applyWaits(Locomotive4 block, EmptyAwareSet blocked);

    void setTrains(Locomotive4 block, TrainSequence task);

    void setBoosterState(Locomotive4 block, BoosterState state);

    void setWired(Locomotive4 block, boolean enabled);

    PointList getState(Accessory parent);

    Locomotive4 getTrainBlock(String card, String number);
}
