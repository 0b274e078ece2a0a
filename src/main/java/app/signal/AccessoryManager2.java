/*
 * Groups the wide-address blocks that belong to one accessory into modules of 16 consecutive
 * addresses, and tells module listeners when modules appear or disappear. Each block carries a
 * linked chain of addresses. Every method walks that chain head by head, skips unassigned heads
 * and maps each address to a module through pageOf. addAll and addListener build modules with
 * getOrCreate. dispatchEvents, setOutputs, clearOutputs and getElement only look up existing
 * modules with getItem, so an address with no module is skipped there. Listener callbacks run
 * outside the pool's lock.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Block;
import app.layout.model2.RouteList;
import app.layout.model2.Signal2;
import app.event.listener.AccessoryModuleListener;

import java.util.List;
import java.util.logging.Logger;

public final class AccessoryManager2 extends IndexedPool<Block, AccessoryModule, AccessoryModuleListener> {

   private static final Logger logger = Logger.getLogger(AccessoryManager2.class.getName());


   /**
    * Used to create elements and to check, by id, which block is currently registered.
    */
   private final RailEventListener layout2;


   public AccessoryManager2(RailEventListener layout2, Accessory accessory) {
      super(accessory);
      this.layout2 = layout2;
   }

   @Override
   protected void onBatch(List<AccessoryModule> list) {

   }

   @Override
   protected AccessoryModule createItem(int start, int length) {
      // The 16 here matches getPageSize, so each module covers one page.
      return new AccessoryModule(layout2, start, length, 16);
   }

   @Override
   public void addAll(Iterable<Block> sources) {
      Accessory accessory = getPanel();
      List<AccessoryModule> oldItems = null;
      List<AccessoryModule> newItems = null;
      // Old modules are drained and new ones built under one lock, so no other caller sees a
      // half-rebuilt pool; listeners are notified only after the lock is released.
      synchronized (this) {
         oldItems = drainItems();
         for (Block d : sources) {
            // Only blocks driven by this manager's accessory and having a wide address are placed;
            // all other blocks are ignored.
            if (d.getInterface()==accessory && d.getStateObject().hasWideAddress()) {
               Address next = d.getSwitchState();
               while (next != null) {
                  Address4 sw = next.getHead();
                  if (!sw.isUnassigned()) {
                     int address = next.getNumber();
                     AccessoryModule m = getOrCreate(pageOf(address));
                     if (m != null) {
                        m.addAccessory(d, sw);
                     }
                  }
                  next = next.getTail();
               }
            }
         }
         newItems = getItemsAfter(0);
      }
      // Removals are announced before additions, so listeners see every old module removed before
      // any rebuilt one is added.
      deactivateAll(oldItems);
      activateAll(newItems, false);
   }

   /**
    * Re-registers the addresses of the given element if it is still the
    * element registered under its id.
    *
    * @param switchValue the previous address chain of the element.
    * @param d           the element.
    */
   public void onChainChanged(Address switchValue, Block d) {
      // The comparison is by identity, so a different block that now holds the same id does not
      // cause this one to be re-registered.
      boolean registered = layout2.findAll(d.getId()).anyMatch(e -> e == d);
      if (registered) {
         // The old chain is unregistered first and the current chain from getSwitchState is
         // registered after it, which moves the block to its new addresses.
         dispatchEvents(d, switchValue);
         addListener(d);
      }
   }

   @Override
   public void addListener(Block d) {
      Address firstSw = d.getSwitchState();
      if (firstSw != null && d.getStateObject().hasWideAddress()) {
         // Pool size before the walk; only the modules beyond this count, created during the walk,
         // are announced as added.
         int count = getCount();
         Address next = firstSw;
         while (next != null) {
            Address4 sw = next.getHead();
            if (!sw.isUnassigned()) {
               int address = sw.getNumber();
               AccessoryModule m = getOrCreate(pageOf(address));
               if (m != null) {
                  m.addAccessory(d, sw);
               }
            }
            next = next.getTail();
         }
         activateAll(getItemsAfter(count), false);
      }
   }

   @Override
   protected int getPageSize() {
      return 16;
   }


   /**
    * Returns the module item for an address. The offset is the address minus the module's
    * getMaxAddress and must lie in 0..count-1. For example, with getMaxAddress 32 and count 16, id
    * 35 gives offset 3 and is looked up, while id 50 gives 18 and yields null. Ids of zero or
    * below return null at once.
    */
   public final RouteList getElement(int id, AccessoryState3 state) {
      if (id > 0) {
         Signal2 m = getItem(pageOf(id));
         if (m != null) {
            int off = id - m.getMaxAddress();
            if (off >= 0 && off < m.getCount()) {
               return m.getItem(off, state);
            }
         }
      }
      return null;
   }

   @Override
   protected void activate(AccessoryModule m) {
      forEachListener(e -> notifyAdded(m, e));
      logger.finer("Accessory module added.");
   }

   private void notifyAdded(AccessoryModule m, AccessoryModuleListener listener) {
      listener.accessoryModuleAdded(this, m);
   }

   @Override
   protected void deactivate(AccessoryModule m) {
      forEachListener(e -> notifyRemoved(m, e));
      logger.finer("Accessory module removed.");
   }

   private void notifyRemoved(AccessoryModule m, AccessoryModuleListener listener) {
      listener.accessoryModuleRemoved(this, m);
   }

   // removes the element from the modules of all addresses in the chain
   private void dispatchEvents(Block d, Address switchValue) {
      if (switchValue != null && d.getStateObject().hasWideAddress()) {
         Address next = switchValue;
         while (next != null) {
            Address4 sw = next.getHead();
            if (!sw.isUnassigned()) {
               int address = sw.getNumber();
               AccessoryModule m = getItem(pageOf(address));
               if (m != null) {
                  m.removeAccessory(d, sw);
               }
            }
            next = next.getTail();
         }
      }
   }

   @Override
   public void removeListener(Block d) {
      // Only the modules of the block's current chain are touched; addresses it held under an
      // earlier chain keep the block until onChainChanged is given that chain.
      dispatchEvents(d, d.getSwitchState());
   }

   /**
    * Sends each assigned address's output to its module through publishUpdate; addresses without a
    * module or outside the module's range are skipped.
    */
   void setOutputs(Block d) {
      Address firstSw = d.getSwitchState();
      if (firstSw != null && d.getStateObject().hasWideAddress()) {
         Address next = firstSw;
         while (next != null) {
            Address4 sw = next.getHead();
            if (!sw.isUnassigned()) {
               int address = sw.getNumber();
               AccessoryModule m = getItem(pageOf(address));
               if (m != null) {
                  int off = address-m.getMaxAddress();
                  if (off >= 0 && off < m.getCount()) {
                     m.publishUpdate(off, sw);
                  }
               }
            }
            next = next.getTail();
         }
      }
   }

   /**
    * Same walk as setOutputs, but each output is stopped through publishStop.
    */
   void clearOutputs(Block d) {
      Address firstSw = d.getSwitchState();
      if (firstSw != null && d.getStateObject().hasWideAddress()) {
         Address next = firstSw;
         while (next != null) {
            Address4 sw = next.getHead();
            if (!sw.isUnassigned()) {
               int address = sw.getNumber();
               AccessoryModule m = getItem(pageOf(address));
               if (m != null) {
                  int off = address-m.getMaxAddress();
                  if (off >= 0 && off < m.getCount()) {
                     m.publishStop(off, sw);
                  }
               }
            }
            next = next.getTail();
         }
      }
   }


   /**
    * Element creation is handed entirely to the layout listener.
    */
   public Block createElement(Address4 address, AccessoryOutputType prot, Accessory accessory) {
      return layout2.createElement(address, prot, accessory);
   }
}
