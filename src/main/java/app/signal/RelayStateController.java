package app.signal;

import app.layout.model2.AccessoryState;
import app.layout.model2.DecoderProperty;
import app.layout.model2.RelayType;
import app.collect.immutable.ImmutableList;

public final class RelayStateController extends RelayDevice {


   public RelayStateController(String name, String type, AccessoryState nodeState, RelayType props) {
      super(name, type, nodeState, props);
   }

   /**
    * Keeps the initial state and the current state within the states of getAspect(), falling
    * back to its first state. A default equal to the new type's default is replaced with the
    * default from getAspect().
    */
   private void syncRelayState(RelayType relayType) {
      RelayType prevRelayType = this.getAspect();
      ImmutableList<AccessoryState> allowedStates = prevRelayType.getStates();
      if (!allowedStates.contains(this.getFirstNode())) {
         this.setProperty(DecoderProperty.INITIAL_STATE, allowedStates.getLast());
      }

      if (this.getFirstNode() == relayType.getStates().getLast()) {
         this.addNode(prevRelayType.getStates().getLast());
      }

      if (!allowedStates.contains(this.getHead())) {
         this.switchToState(allowedStates.getLast());
      }
   }

   @Override
   protected final void onValueChanged(DecoderProperty key, Object oldValue) {
      if (key == DecoderProperty.RELAY_TYPE) {
         // Synced before the superclass handles the change.
         this.syncRelayState((RelayType) oldValue);
      }

      super.onValueChanged(key, oldValue);
   }
}
