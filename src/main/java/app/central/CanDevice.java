/*
 * Represents a device on the CAN bus as an accessory with detail fields and a list of channels. It
 * also keeps the latest number seen for each channel. setChannelValue stores values and looks the
 * channel up by port when the given one is null or has another address. getChannelValues reads
 * them back together, and create builds the details map that the base class receives.
 */
package app.central;

import app.archive.Version;
import app.collect.immutable.ListDeque;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model.Accessory;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model2.Address3;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class CanDevice extends Accessory {
   private static final Logger LOG = Logger.getLogger(CanDevice.class.getName());
   /**
    * A concurrent map, so values set on one thread can be read on another. Channels never set stay
    * absent and are left out of getChannelValues.
    */
   private final Map<Channel, Number> channelValues = new ConcurrentHashMap<>();
   private final StationType controller;

   private CanDevice(Address3 address, StationType controller, Map<String, Object> details, ImmutableList<Channel> channels) {
      super(address, details, channels);
      this.controller = controller;
   }

   public static CanDevice create(Address3 address, StationType controller, int serial,
         String article,
         String name, String description,
         Version version, ImmutableList<Channel> channels) {
      Map<String, Object> details = MapFactory.newHashMap(5);
      // A name that ends with the article has every occurrence of it removed and is trimmed, so
      // "Box 1234" with article "1234" becomes "Box".
      details.put("name", name.endsWith(article) ? name.replace(article, "").trim() : name);
      details.put("description", description);
      details.put("serial", "#" + serial);
      details.put("article", article);
      details.put("version", version);
      return new CanDevice(address, controller, details, channels);
   }

   /**
    * Linear scan by channel address. It returns the first match, or null when no channel has that
    * address.
    */
   public Channel findChannel(int index) {
      for (Channel channel : getChannels()) {
         if (channel.getAddress() == index) {
            return channel;
         }
      }
      return null;
   }

   public ImmutableList<ChannelValue> getChannelValues() {
      Collection<Channel> channels = getChannels();
      if (channels.isEmpty()) {
         return ImmutableList.empty();
      }
      ListDeque<ChannelValue> values = ListDeque.withCapacity(channels.size());
      for (Channel channel : channels) {
         Number number = channelValues.get(channel);
         if (number != null) {
            int intValue = number.intValue();
            values.add(new ChannelValue(channel.getAddress(), intValue));
         }
      }
      // Channels with no stored value are skipped, so the result can be shorter than the channel
      // list.
      return ImmutableList.copyOfIndexed(values);
   }

   public StationType getController() {
      return controller;
   }

   /**
    * The passed channel is only a hint: it is used when its address equals port, and otherwise the
    * port is searched. Returns the channel that was updated, or null after a warning when no
    * channel has that port.
    */
   public Channel setChannelValue(int port, int value, Channel channel) {
      if (channel == null || channel.getAddress() != port) {
         channel = findChannel(port);
      }
      if (channel == null) {
         LOG.warning("Could not find channel " + port + " for device " + getDevice());
      } else {
         channelValues.put(channel, value);
      }
      return channel;
   }
}
