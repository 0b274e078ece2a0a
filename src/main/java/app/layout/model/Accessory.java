/*
 * Holds a device address, its attribute map and its measurement channels. The set of attribute
 * names is taken once at construction, while the map itself is kept as passed and read on each
 * getAttribute call. The factories differ only in whether a channel list is supplied.
 */
package app.layout.model;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.layout.model2.Address3;

import java.util.Map;

/**
 * A generic accessory
 */
public class Accessory {

    private final ImmutableSet<String> attributeNames;
    private final Address3 device;
    private final ImmutableList<Channel> channels;
    private final Map<String, Object> attributes;

    protected Accessory(Address3 device,
            Map<String, Object> attributes,
            ImmutableList<Channel> channels) {

        this.device = device;
        this.attributeNames = ImmutableSet.copyOfKeys(attributes);
        this.attributes = attributes;
        this.channels = channels;
    }

    public static Accessory create(Address3 device, Map<String, Object> properties) {

        // Accessories made this way have no channels.
        return new Accessory(device, properties, ImmutableList.empty());
    }

    public static Accessory createWithChannels(
            Address3 device,
            Map<String, Object> properties,
            ImmutableList<Channel> channels) {

        return new Accessory(device, properties, channels);
    }

    public final ImmutableList<Channel> getChannels() {
        
        return channels;
    }

    public final Address3 getDevice() {

        return device;
    }

    public final String getName() {

        Object result = getAttribute("name");

        // A missing "name" attribute yields an empty string rather than null.
        return result == null ? "" : result.toString();
    }

    public final ImmutableSet<String> getAttributeNames() {

        return attributeNames;
    }

    public final Object getAttribute(String name) {

        return attributes.get(name);
    }
}
