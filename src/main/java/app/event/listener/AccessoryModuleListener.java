package app.event.listener;

import app.signal.AccessoryManager2;
import app.signal.AccessoryModule;

/**
 * Listener of the accessory modules that are added or removed.
 */
public interface AccessoryModuleListener extends BaseListener {
  void accessoryModuleAdded(AccessoryManager2 source, AccessoryModule module);

  void accessoryModuleRemoved(AccessoryManager2 source, AccessoryModule module);
}
