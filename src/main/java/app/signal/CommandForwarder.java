/*
 * Turns channel-device callbacks into messages. Selection, label and deletion events look up the
 * channel's owning accessory and send its measurements to the client session's dispatcher with
 * STOP, SET_INFO or SET_CONFIG, and a state assignment sends SET_PROPERTY. Effects and clears are
 * not sent but passed to the base class's notify methods. Each sending callback does nothing when
 * there is no client session.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.DeviceAddress;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;
import app.layout.model2.SignalLookup;
import app.io2.EventType;

public final class CommandForwarder extends ChannelDevice {
    public CommandForwarder(ComponentProvider provider) {
        super(provider);
    }

    @Override
    public void onSelected(DeviceAddress o) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            Accessory d = findChannelOwner(o);
            provider.getDispatcher().sendMeasurements(d, o, EventType.STOP);
        }
    }

    @Override
    public void setLabel(DeviceAddress o, float value,  String s) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            Accessory d = findChannelOwner(o);
            // The float value and the string travel together in the one SET_INFO message.
            provider.getDispatcher().sendMeasurements(d, o, EventType.SET_INFO, value, s);
        }
    }

    @Override
    public void applyEffect(DeviceAddress device, Measurable property) {
        notifyChannelSet(device, property);
    }

    @Override
    public void assignState(RollingStockType driver, SignalLookup address) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            provider.getDispatcher().sendPropertyWithMeasurements(EventType.SET_PROPERTY, driver, address);
        }
    }

    @Override
    public void onCleared(DeviceAddress o) {
        notifyChannelCleared(o);
    }


    @Override
    public void onDeleted(DeviceAddress o) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            Accessory d = findChannelOwner(o);
            provider.getDispatcher().sendMeasurements(d, o, EventType.SET_CONFIG);
        }
    }

}
