/*
 * Wraps an immutable list of device addresses and lets callers iterate, map, size and search it by
 * address. The factory of maps null or empty input to the shared EMPTY, so such input never
 * creates a new object. Equality compares list contents, and the hash comes from the list.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DeviceList implements Iterable<DeviceAddress> {
   public static final DeviceList EMPTY;

   private final ImmutableList<DeviceAddress> devices;

   private DeviceList(ImmutableList<DeviceAddress> devices) {
      this.devices = devices;
   }

   public static final DeviceList of(ImmutableList<DeviceAddress> devices) {
      // For example, of(null) and of of an empty list both return EMPTY; any other list is wrapped
      // as given.
      return devices != null && !devices.isEmpty()?new DeviceList(devices):EMPTY;
   }

   public boolean equals(Object o) {
      boolean result;
      if(this == o) {
         result = true;
      } else {
         if(o != null) {
            Class<?> type = o.getClass();
            if(DeviceList.class == type) {
               DeviceList that = (DeviceList)o;
               // Contents are compared through contentEquals rather than by list identity.
               result = this.devices.contentEquals(that.devices);
               return result;
            }
         }

         result = false;
      }

      return result;
   }

   @Override
   public void forEach(Consumer<? super DeviceAddress> action) {
      this.devices.forEach(action);
   }

   public DeviceAddress findDevice(final int address) {
      // Matches on the exact integer address through findAnyMatch and returns what that call
      // gives.
      return this.devices.findAnyMatch(device -> device.getAddress() == address);
   }

   public int hashCode() {
      return this.devices.hashCode();
   }

   @Override
   public Iterator<DeviceAddress> iterator() {
      return this.devices.iterator();
   }

   public <R> ImmutableList<R> map(Function<DeviceAddress, R> mapper) {
      return this.devices.map(mapper);
   }

   public int size() {
      return this.devices.size();
   }

   public String toString() {
      return "Devices: " + this.devices;
   }

   static {
      // EMPTY is built directly because of would return EMPTY itself for an empty list, which is
      // still unset at this point.
      EMPTY = new DeviceList(ImmutableList.empty());
   }
}
