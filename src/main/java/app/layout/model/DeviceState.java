/*
 * Pairs a device address with the channel readings reported for it, built only through create.
 */
package app.layout.model;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Address3;

public final class DeviceState {

    private final Address3 device;
    private ImmutableList<ChannelValue> channelValues;

    private DeviceState(Address3 device, ImmutableList<ChannelValue> channelValues) {

        this.device = device;
        this.channelValues = channelValues;
    }

    public static DeviceState create(Address3 device, ImmutableList<ChannelValue> channelValues) {

        return new DeviceState(device, channelValues);
    }

    public Address3 getDevice() {

        return device;
    }

    public ImmutableList<ChannelValue> getChannelValues() {

        return channelValues;
    }

    @Override
    public String toString() {

        // Prints the device and its reading list.
        return "Device " + device + " = " + channelValues;
    }
}
