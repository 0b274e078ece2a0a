/*
 * Pairs a signal source with an accessory state; getConfig returns the source held as the pair's
 * element.
 */
package app.layout.model2;

public final class ConfigBinding extends ElementStatePair<SignalSource, AccessoryState> {
   public ConfigBinding(SignalSource config, AccessoryState state) {
      super(config, state);
   }

   public SignalSource getConfig() {
      return this.getElement();
   }
}
