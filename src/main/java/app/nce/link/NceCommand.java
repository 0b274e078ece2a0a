/*
 * Each constant pairs an opcode with three values: the number of bytes NceTransport writes after
 * the opcode, the number of reply bytes it reads back, and a read timeout. A timeout of 0 means
 * reads block with no timeout. fromCode maps a received opcode back to its constant through a
 * 128-slot table that is filled once when the class loads.
 */
package app.nce.link;

public enum NceCommand {
  NOP(128,0,1),
  LOC_ASSIGN(129,3,1),
  CLOCK_READ(130,0,2),
  CLOCK_STOP(131,0,1),
  CLOCK_START(132,0,1),
  CLOCK_SET(133,2,1),
  CLOCK_AM_PM(134,1,1),
  CLOCK_RATIO(135,1,1),
  LOC_RELEASE(136,2,1),
  MAIN_ENABLE(137,0,1),
  AIU_READ(138,1,4),
  MAIN_DISABLE(139,0,1),
  DUMMY(140,0,3),
  LOC_CONFIG(141,3,1),
  BYTES_WRITE(142,19,1),
  BYTES_READ(143,2,16),
  AIU_STATUS(155,1,2),
  MACRO_EXEC(156,1,1),
  READ_BYTE(157,2,1),
  PROG_ENTER(158,0,1,2000),
  PROG_EXIT(159,0,1,4000),
  PROG_WRITE_PAGED(160,3,1,2000),
  PROG_READ_PAGED(161,2,2,8000),
  LOC_CONTROL(162,4,1),
  PROG_WRITE_REGISTER(166,2,1,2000),
  PROG_READ_REGISTER(167,1,2,8000),
  PROG_WRITE_DIRECT(168,3,1,2000),
  PROG_READ_DIRECT(169,2,2,4000),
  VERSION(170,0,3),
  RESET_SOFT(171,0,0),
  RESET_HARD(172,0,0),
  ACCESSORY(173,4,1),
  POM_LOC(174,5,1),   //Programming on Main
  POM_ACCESSORY(175,5,1),   //Programming on Main
  USB_CAB_ADDR(177,1,1),
  ECHO(178,1,1),
  UNKNOWN(-1,0,0);
  
  /**
   * Indexed by opcode&0x7f. Every slot is non-null after the static block, so fromCode never
   * returns null.
   */
  private static final NceCommand[] commandsByCode;
  
  static {
    commandsByCode=new NceCommand[128];
    for(NceCommand value: values()) {
      // UNKNOWN is skipped because its code -1 would mask to slot 127. For example, VERSION's 170
      // lands in slot 42.
      if(value.isKnown()) commandsByCode[value.code&0x7f]=value;
    }
    for(int i=0; i<commandsByCode.length; i++) {
      // Opcodes without a constant, such as 144, resolve to UNKNOWN.
      if(commandsByCode[i]==null) commandsByCode[i]=UNKNOWN;
    }
  }
  private final int code;
  private final int requestLength;
  private final int replyLength;
  private final int timeout;

  private NceCommand(int code, int requestLength, int replyLength) {
    this(code, requestLength, replyLength, 0);
  }

  private NceCommand(int code, int requestLength, int replyLength, int timeout) {
    this.code=code;
    this.requestLength=requestLength;
    this.replyLength=replyLength;
    this.timeout=timeout;
  }
  
  public static NceCommand fromCode(int code) {
    return commandsByCode[code&0x7f];
  }
  
  public boolean isKnown() {return code>=0;}

  public int getRequestLength() {
    return requestLength;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getReplyLength() {
    return replyLength;
  }

  public int getCode() {
    return code;
  }
  
}
