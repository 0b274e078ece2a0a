/*
 * Named levels mapped to Thread priority numbers 1 to 9, for use with Thread.setPriority.
 */
package app.concurrent;

public enum ThreadPriority {

   MIN(1),
   LOW(5),
   GUI(6),
   DEFAULT(7),
   HIGH(8),
   MAX(9);

   private final int value;

   private ThreadPriority(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

}
