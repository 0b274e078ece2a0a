package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.EngineListenerBase;
import app.signal.ItemSource;
import app.signal.RailEventListener;
import loco.protocol.SelectableProtocol;

/**
 * The contract for a layout element that is at once a property store, an item source, a control
 * source and an interface device. It groups node membership (head, tail, index access, add,
 * insert, contains), direction with a compare-and-set form, switch-state addresses, listeners,
 * limits, length and count. Its getElements holder is what ObjectRef keeps as its reference, so a
 * BlockHolder reaches its block only through that holder.
 */
public interface Block extends PropertyStore<Block, DecoderProperty, EngineListenerBase>,
    ItemSource<DecoderOptions>, ControlSource, InterfaceDevice {
    /**
     * An interface field, so it is implicitly public, static and final: one empty DecoderOptions
     * set shared by every implementation.
     */
    BitEnumSet<DecoderOptions> NODE_KIND = BitEnumSet.noneOf(DecoderOptions.class);

    boolean isOccupiedBy(ObjectType node);

    boolean requestDirectionChange(AddressOptions direction, AddressOptions direction1);

    void switchToState(ObjectType node);

    void setLimits(int maxOpen, int maxClosed);

    ObjectType getFirstNode();

    Address4 getPosition();

    ObjectType getNodeAt(int nodeIndex);

    DeviceType getType();

    void setState(AccessoryOutputType state);

    boolean applyTargetState(ObjectType node);

    boolean canEnter(ObjectType node);

    AddressOptions getDirection();

    Indicator getIndicator();

    void setListener(SelectableProtocol listener);

    int getLength();

    Class<? extends ObjectType> getNodeType();

    void reset();

    int getCount();

    boolean contains(ObjectType node);

    int getIndex();

    void addNode(ObjectType node);

    /**
     * Narrowed to a holder of Block; ObjectRef casts and stores exactly this holder.
     */
    @Override
    ClearableHolder<Block> getElements();

    boolean hasNode(ObjectType node);

    ObjectType getHead();

    boolean compareAndSetDirection(AddressOptions direction, AddressOptions direction1);

    ObjectType getTail();

    boolean insertNode(ObjectType node, boolean isEnd);

    void setLength(int i);

    void setDirection(AddressOptions direction);

    AccessoryOutputType getStateObject();

    boolean applyState(ObjectType state);

    Address getSwitchState();

    /** The accessory's output address (the one getSwitchState holds). */
    default Address getExtendedAddress() {
        return getSwitchState();
    }

    void setSwitchState(Address state);

    boolean changeCurrentState(ObjectType node);

    SelectableProtocol getListener();

    void addListener(RailEventListener listener);

    void setCount(int i);

    Address getStateFor(ObjectType node);

    boolean release();

    boolean isReachable(ObjectType node);

    ObjectType createNode(int index, AccessoryState3 state, boolean isEnd);
}
