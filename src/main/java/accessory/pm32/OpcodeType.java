/*
 * Opcodes carried in the four-bit field of a Pm32Message status byte.
 */
package accessory.pm32;

public enum OpcodeType
{
   UNKNOWN(-1),
   POLL(0),
   SWITCH_GREEN(0x02),
   SWITCH_RED(0x03),
   PULSE_DURATION(0x04),
   CURRENT_LIMIT(0x05);
   /**
    * Sixteen entries cover every four-bit code; UNKNOWN, with code -1, is left out of the table.
    */
   private final static OpcodeType[] BY_CODE = new OpcodeType[0x10];

   static
   {
      OpcodeType[] values = values();
      for(OpcodeType opcodeType : values)
      {
         if(opcodeType.isKnown())
            BY_CODE[opcodeType.code] = opcodeType;
      }
   }

   private final int code;

   OpcodeType(int code)
   {
      this.code = code;
   }

   public static OpcodeType fromCode(int code)
   {
      // Out-of-range and unassigned codes map to UNKNOWN, never null.
      if(code < 0 || code >= BY_CODE.length) return UNKNOWN;
      OpcodeType type = BY_CODE[code];
      return type != null ? type : UNKNOWN;
   }

   public int getCode()
   {
      return code;
   }

   public boolean isKnown()
   {
      return code >= 0;
   }
}
