/*
 * Pairs an optional feedback with an enabled flag. of returns the shared DEFAULT for a null side
 * that is enabled, else a new instance. removeSide clears a matching feedback, found by identity,
 * and keeps the flag.
 */
package app.layout.model2;

public final class SideState {
   public static final SideState DEFAULT;

   private final Signal3 side;
   private final boolean enabled;

   private SideState(Signal3 side, boolean enabled) {
      this.side = side;
      this.enabled = enabled;
   }

   public static SideState of(Signal3 side, boolean enabled) {
      // For example, of(null, true) gives DEFAULT, while of(null, false) gives a new object.
      return side == null && enabled ? DEFAULT : new SideState(side, enabled);
   }

   public Signal3 getSide() {
      return this.side;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public SideState removeSide(Signal3 side) {
      return this.side == side ? of(null, this.enabled) : this;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      // A null side prints "???" and the flag prints as 1 or 0; an enabled side named X prints "X
      // -> 1".
      builder.append(this.side != null?this.side.getName():"???").append(" -> ").append(this.enabled?'1':'0');
      return builder.toString();
   }

   static {
      DEFAULT = new SideState(null, true);
   }
}
