/*
 * Binds a block to a fixed device type that marks its behavior; the block reference itself is held
 * by the superclass.
 */
package app.layout.model2;

public abstract class BehaviorBinding extends TrackObjectRef<Block> {
   private final DeviceType behavior;

   public BehaviorBinding(Block block, DeviceType behavior) {
      super(block);
      this.behavior = behavior;
   }

   public final DeviceType getBehavior() {
      return this.behavior;
   }
}
