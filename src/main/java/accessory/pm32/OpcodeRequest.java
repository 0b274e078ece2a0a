/*
 * Pairs an opcode with its argument array, which PollMessages turns into a Pm32Message; the array
 * is kept as passed.
 */
package accessory.pm32;

public class OpcodeRequest
{
   private final OpcodeType opcode;
   private final int[] args;

   public OpcodeRequest(OpcodeType opcode, int... args)
   {
      this.opcode = opcode;
      this.args = args;
   }

   public int[] getArgs()
   {
      return args;
   }

   public OpcodeType getOpcode()
   {
      return opcode;
   }

   @Override
   public String toString()
   {
      return "Opcode=" + opcode.name();
   }
}
