/*
 * Declares six block callbacks on top of SignalFactory and the Block-keyed EventListener contract;
 * it holds no behaviour, which lives entirely in implementations.
 */
package app.signal;

import app.event.listener.AccessoryListener;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.AddressOptions;
import app.layout.model2.CvValue;
import app.layout.model2.DecoderProperty;
import app.layout.model2.EventListener;
import app.layout.model2.ObjectType;
import app.layout.model2.Register;
import app.layout.model2.SignalFactory;
import app.station.Accessory;

/**
 * Receives block events and also acts as a SignalFactory. Its listeners are AccessoryListener
 * instances, keyed by DecoderProperty.
 */
public interface RailEventListener extends SignalFactory, EventListener<Block, DecoderProperty, AccessoryListener> {
    void onTrainEntered(Accessory accessory, Block block);

    void onSwitchChanged(Block block, ObjectType blockId);

    /**
     * The only callback that returns a value; what true or false means is left to implementations.
     */
    boolean onRouteChecked(Block block, AddressOptions status1, AddressOptions status2);

    void onSpeedChanged(Block block, ObjectType trackSectionId, int speed);

    void onBlockOccupied(Block block, Accessory trackLayout, Address3 objectId, Register component, CvValue state);

    /**
     * Unlike the other callbacks, the Block is the second argument here.
     */
    void onTrainLeft(Address item, Block block);
}
