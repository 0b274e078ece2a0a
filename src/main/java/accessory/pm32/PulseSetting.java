/*
 * Immutable payload naming a module, an opcode and two numbers. It defines no equals, so two
 * instances compare only by identity.
 */
package accessory.pm32;

import app.station.Payload;

public class PulseSetting implements Payload
{
   private final int module;
   private final OpcodeType opcode;
   private final int number;
   private final int period;

   /**
    * Values are stored as given; no range is checked.
    */
   public PulseSetting(int module, OpcodeType opcode, int number, int period)
   {
      this.module = module;
      this.opcode = opcode;
      this.number = number;
      this.period = period;
   }

   public int getModule()
   {
      return module;
   }

   public int getNumber()
   {
      return number;
   }

   public OpcodeType getOpcode()
   {
      return opcode;
   }

   public int getPeriod()
   {
      return period;
   }

   @Override
   public String toString()
   {
      return "Module=" + module + ", opcode=" + opcode.name() + ", number=" + number +
         ", period=" + period;
   }
}
