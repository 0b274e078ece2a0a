/*
 * A contract for a panel's collection of devices that can be filled, cleared and changed one
 * device at a time.
 */
package app.signal;

import app.layout.model2.InterfaceDevice;
import app.station.Accessory;

public interface ItemCollection<T extends InterfaceDevice> {

  Accessory getPanel();

  void addAll(Iterable<T> devices);

  void clear();

  void addListener(T device);
  
  void removeListener(T device);
}
