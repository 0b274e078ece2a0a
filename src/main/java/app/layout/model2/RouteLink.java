/*
 * Declares a route link as one interface that joins several roles: property storage, a source of
 * VehicleEvent values, a train-block context and an interface device. It adds accessors for the
 * decoder rule, target, address chain, functions and length.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.event.listener.ElementHandlerListener;
import app.signal.ItemSource;
import app.signal.TrainRouteHandler;
import loco.protocol.DecoderType;

public interface RouteLink extends PropertyStore<RouteLink, ItemProperty, ElementHandlerListener>,
        ItemSource<VehicleEvent>, TrainBlockContext, InterfaceDevice {
    
    /**
     * A set of VehicleEvent values shared by all implementations, created empty through noneOf.
     */
    public static final BitEnumSet<VehicleEvent> REGISTRY = 
    BitEnumSet.noneOf(VehicleEvent.class);

    void connectTo(WagonType set);

    void applyRule(DecoderType arg);

    void register(TrainRouteHandler item);

    DecoderType getRule();

    /**
     * RouteView's decoder getter: the DECODER property (getRule).
     */
    @Override
    default DecoderType getAddressInfo() {
        // The address info is simply the decoder rule, so implementations only need to supply
        // getRule.
        return getRule();
    }

    WagonType getTarget();

    AddressChain getChain();

    void setAddress(AddressChain address);

    boolean setFunction(int function, boolean enabled);

    void setLength(float length);

    float getLength();

}
