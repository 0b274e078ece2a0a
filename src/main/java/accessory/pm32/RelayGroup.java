/*
 * Tracks the relays attached to one address. The set is replaced rather than changed, under the
 * object lock, so a set handed out by getRelays is not altered by later adds and removes.
 * initRelays reduces the attached relays to a single active one.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class RelayGroup extends RelayState
{
   private final static Logger LOG = Logger.getLogger(RelayGroup.class.getName());
   private final int address;
   private ImmutableSet<SignalSource> relays;

   public RelayGroup(SignalFactory context, int address)
   {
      super(context);
      this.address = address;
      this.relays = ImmutableSet.empty();
   }

   synchronized boolean addRelay(SignalSource signalSource)
   {
      ImmutableSet<SignalSource> set = relays;
      this.relays = relays.plus(signalSource);
      // Returns whether plus gave a different set instance than before.
      return relays != set;
   }

   public synchronized ImmutableSet<SignalSource> getRelays()
   {
      return relays;
   }

   public void initRelays()
   {
      // The first active relay in iteration order is claimed, and each later active one is
      // switched to its inactive state.
      boolean sole = false;
      for(SignalSource signalSource : relays)
      {
         if(RelayState.isActive(signalSource, signalSource.getHead()))
         {
            if(sole)
            {
               // Make it inactive...
               signalSource.switchToState(stateFor(signalSource, false));
               if(LOG.isLoggable(Level.FINE))
                  LOG.fine("Relay '" + signalSource.getName() + " made inactive on init");
            }
            else
            {
               claim(signalSource);
               sole = true;
            }
         }
      }
   }

   public boolean hasNoRelays()
   {
      return getRelays().isEmpty();
   }

   synchronized boolean removeRelay(SignalSource signalSource)
   {
      ImmutableSet<SignalSource> oldValue = relays;
      this.relays = relays.minus(signalSource);
      return relays != oldValue;
   }

   public int getRelayCount()
   {
      return getRelays().size();
   }

   @Override
   public String toString()
   {
      return "Address=" + address + ", relays=" + relays;
   }
}
