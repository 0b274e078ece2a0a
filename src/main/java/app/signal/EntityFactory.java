/*
 * Creates the concrete layout objects for AccessoryManager by overriding its factory methods, each
 * of which builds a new instance from its arguments and returns it under a model2 interface type.
 * No instance is cached or reused, so every call yields a distinct object. The method names do not
 * match what they build, for example addSwitch returns a SignalManager and addPoint a Decoupler,
 * so callers should go by the return type.
 */
package app.signal;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.Decoder;
import app.layout.model2.DecoderType;
import app.layout.model2.DecoderType2;
import app.layout.model2.DecoderVendor;
import app.layout.model2.ImpulseType;
import app.layout.model2.ItemMarker;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.LightModel;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.RelayType;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteSegment;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.Signal;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalType;
import app.layout.model2.SoundItem;
import app.layout.model2.SoundType;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.station.Accessory;

public final class EntityFactory extends AccessoryManager {
    public EntityFactory(ComponentProvider internalService) {
        super(internalService);
    }

    /**
     * Turntable2 receives decoderType before location, the reverse of this method's parameter
     * order; keep that order if either constructor changes.
     */
    @Override
    public RouteElement addRoute(String name, String label, TurntablePosition location, DecoderType2 decoderType) {
        return new Turntable2(name, label, decoderType, location);
    }

    @Override
    public Decoder addTrack(String name, String label, SoundType soundType) {
        return new SoundItem(name, label, soundType);
    }

    /**
     * The only factory method that passes the factory itself into the created object, giving the
     * KeyAccessory a reference back to this manager; the rest pass only their own arguments.
     */
    @Override
    public Block createElement(Address4 address, AccessoryOutputType output, Accessory aspects) {
        return new KeyAccessory(this, address, output, aspects);
    }

    /**
     * Arguments go to LightModel in the same order as they are received.
     */
    @Override
    public Signal addSignal(String name, String label, LightState aspects, LightType lightType) {
        return new LightModel(name, label, aspects, lightType);
    }

    @Override
    public Junction addSwitch(String name, String label, RouteSegment branch, SignalType signalType) {
        return new SignalManager(name, label, branch, signalType);
    }

    @Override
    public Junction2 addBlock(String name, String label, CrossingState state, CrossingType crossingType) {
        return new CrossingController(name, label, state, crossingType);
    }

    /**
     * Builds a Locomotive2 despite the section-oriented method name and parameter types.
     */
    @Override
    public Controllable addSection(String name, String label, SectionSpec key, SectionOptions state) {
        return new Locomotive2(name, label, key, state);
    }

    @Override
    public ItemMarker addCrossing(String name, String label, AccessoryState2 accessoryType) {
        return new SignalAspectAccessory(name, label, accessoryType);
    }

    @Override
    public SignalSource addRelay(String name, String label, AccessoryState target, RelayType relayType) {
        return new RelayStateController(name, label, target, relayType);
    }

    /**
     * Returns a TurntableSignal as the ShiftTableControl.
     */
    @Override
    public ShiftTableControl addButton(String name, String label, ShiftTableState state, DecoderType decoderType) {
        return new TurntableSignal(name, label, state, decoderType);
    }

    /**
     * Builds a Turntable; the TransferTable argument is named network here.
     */
    @Override
    public Layout addCoupling(String name, String label, TransferTable network, DecoderVendor linkType) {
        return new Turntable(name, label, network, linkType);
    }

    @Override
    public SignalSource2 addPoint(String name, String label, ImpulseType impulseType) {
        return new Decoupler(name, label, impulseType);
    }
}
