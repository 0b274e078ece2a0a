/*
 * Creates and updates layout elements. Most add methods take a title and a comment plus a
 * type-specific state and kind, and return an element of the matching type; createElement instead
 * builds a Block from an address, an output type and an owning accessory. Accessory managers are
 * listed by getAccessoryList and looked up per accessory by getLink, while updateState, setState,
 * setStateAt and resetState each take a block and a new state, with setStateAt also taking a
 * position.
 */
package app.layout.model2;

import app.event.listener.AccessoryListener;
import app.collect.immutable.ImmutableList;
import app.signal.AccessoryManager2;
import app.station.Accessory;

public interface SignalFactory extends RouteSlot<Block, AccessoryListener> {

    ItemMarker addCrossing(String title, String comment, AccessoryState2 state);

    SignalSource addRelay(String title, String comment, AccessoryState state, RelayType relayType);

    Layout addCoupling(String title, String comment, TransferTable decoder, DecoderVendor contact);

    Block createElement(Address4 item, AccessoryOutputType type, Accessory owner);

    SignalSource2 addPoint(String title, String comment, ImpulseType impulseType);

    ShiftTableControl addButton(String title, String comment, ShiftTableState state, DecoderType switchType);

    Controllable addSection(String title, String comment, SectionSpec section, SectionOptions trackFlags);

    ImmutableList<AccessoryManager2> getAccessoryList();

    AccessoryManager2 getLink(Accessory accessory);

    Signal addSignal(String title, String comment, LightState state, LightType lightType);

    Junction2 addBlock(String title, String comment, CrossingState crossingType, CrossingType blockType);

    Junction addSwitch(String title, String comment, RouteSegment state, SignalType switchType);

    Decoder addTrack(String title, String comment, SoundType trackType);

    void updateState(Block item, ObjectType newState);

    void setState(Block item, ObjectType newState);

    void setStateAt(Block item, ObjectType newState, int pos);

    RouteElement addRoute(String title, String comment, TurntablePosition state, DecoderType2 routeType);

    /**
     * Sets the element's options to the first when they are still the second (any, if null)
     * and tells clients; true when they changed.
     */
    boolean compareAndSetDirection(Block item, AddressOptions firstAddress, AddressOptions secondAddress);

    void resetState(Block item, ObjectType newState);

    void updateRange(Accessory item, int first, int second, int flags);

}
