/*
 * Settings for the top-level command station channel: an event interval with a default of 1000, a
 * feedback address range packed into one int, a switch acknowledgement value and a RailCom
 * polarity flag. Each is read and written through ConfigVariable keys, and every setter shown
 * passes the same default as its getter. The class also reports every accessory output type for
 * any device type, a step count for each locomotive address and a maximum packet size of 0x10000.
 * Its handler is a CommandStationChannel.
 */
package app.loco;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.DeviceType;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import app.brivomex.ib.AddressRange;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class RootSettings extends BaseSettings {

    public RootSettings(final ControlHandler callback) {
        super(callback);
    }

    public final int getEventInterval() {
        return this.getIntValue(ConfigVariable.EVENT_INTERVAL, 1000);
    }

    public final AddressRange getFeedbackAddress() {
        // Held as one packed int; when nothing is set, 0 is unpacked.
        return AddressRange.fromPacked(this.getIntValue(ConfigVariable.FEEDBACK_REPORT_ADDRESS, 0));
    }

    public final int getSwitchAcknowledgement() {
        return this.getIntValue(ConfigVariable.SWITCH_ACKNOWLEDGEMENT, 0);
    }

    public final boolean isRailComPolarityAvailable() {
        return this.getBoolValue(ConfigVariable.RAILCOM_POLARITY_AVAILABLE, false);
    }

    public final void setEventInterval(final int newInterval) {
        this.setIntOption(ConfigVariable.EVENT_INTERVAL, newInterval, 1000);
    }

    public final void setFeedbackAddress(final AddressRange newAddress) {
        // Stored through toPacked and read back through fromPacked.
        this.setIntOption(ConfigVariable.FEEDBACK_REPORT_ADDRESS, newAddress.toPacked(), 0);
    }

    @Override
    public ImmutableSet<AccessoryOutputType> findDecoders(final DeviceType t) {
        // Returns the same flag set whatever the device type; t is not consulted.
        return BaseAccessory.ALL_FLAG_SET;
    }

    public final void setRailComPolarityAvailable(final boolean newPolarityAvailability) {
        this.setBoolOption(ConfigVariable.RAILCOM_POLARITY_AVAILABLE, newPolarityAvailability, false);
    }

    @Override
    public int getSupportedSteps(final AddressInfo address) {
        // MFX addresses and the M28 constant report 28; any other address reports its number(), so
        // an address whose number is 14 gives 14.
        if (address.protocol() == ProtocolType.MFX || address == MotorolaAddress.M28) {
            return 28;
        } else {
            return address.number();
        }
    }

    @Override
    public int getMaxPacketSize() {
        return 0x10000;
    }

    @Override
    public AccessoryHandler createHandler(final DuplexStream streams) {
        return new CommandStationChannel(streams, this);
    }

}
