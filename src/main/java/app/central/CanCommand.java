/*
 * Maps one-byte CAN command codes to named commands. Any code without its own entry maps to
 * UNKNOWN (code -1), and lookups go through a 256-slot table that is filled once when the enum
 * loads.
 */
package app.central;

public enum CanCommand {
   SYSTEM(0),
   DISCOVERY(1),
   BIND(2),
   VERIFY(3),
   LOC_SPEED(4),
   LOC_DIRECTION(5),
   LOC_FUNCTION(6),
   READ_CONFIG(7),
   WRITE_CONFIG(8),
   ACCESSORY(11),
   S88_POLLING(0x10),
   FEEDBACK_EVENT(0x11),
   PING(0x18),
   INIT(0x1B),
   STATUS_CONFIG(0x1D),
   CONFIG_REQUEST(0x20),
   CONFIG_STREAM(0x21),
   UNKNOWN(-1);

   private static final CanCommand[] BY_CODE = new CanCommand[256];
   static {
      for (CanCommand command : values()) {
         if (command.isKnown()) {
            BY_CODE[command.code] = command;
         }
      }
      // Every slot that no listed command claimed gets UNKNOWN, so fromCode never returns null.
      for (int i=0; i < BY_CODE.length; i++) {
         if (BY_CODE[i] == null) {
            BY_CODE[i] = UNKNOWN;
         }
      }
   }

   private final int code;

   CanCommand(int code) {
      this.code = code;
   }

   public static CanCommand fromCode(int code) {
      // The mask keeps any int within 0..255, so 0x11B looks up 0x1B (INIT) instead of going out
      // of bounds.
      return BY_CODE[code & 0xFF];
   }

   public int getCode() {
      return code;
   }

   public boolean isKnown() {
      return code >= 0;
   }
}
