/*
 * Train command codes, each with a stored integer and a description translated when the enum
 * loads. The integers skip from 6 to 10. fromValue looks a constant up by its integer through a
 * map built once in the static block.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum TrainCommand implements ValueLookup<TrainCommand> {
   NONE(0, ""),
   DIRECTION(1, "direction"),
   STOP(2, "speed.stop"),
   HALT(3, "speed.halt"),
   STEP(4, "decoder.step"),
   SPEED(5, "train.speed"),
   DISTANCE(6, "speed.distance"),
   JOIN(10, "block.train.join"),
   SPLIT(11, "block.train.split");

   private static final EnumValueMap<TrainCommand> lookup;

   private final int value;
   private final String description;

   private TrainCommand(int value, String key) {
      this.value = value;
      this.description = Messages.translate(key);
   }

   public int getValue() {
      return this.value;
   }

   public TrainCommand fromValue(int value) {
      // The receiver is the fallback. For example, STOP.fromValue(7) gives STOP because no
      // constant holds 7, and STOP.fromValue(10) gives JOIN.
      return lookup.getOr(value, this);
   }

   static {
      // Runs after all constants exist, so values() is complete when the map is built.
      lookup = EnumValueMap.of(values());
   }
}
