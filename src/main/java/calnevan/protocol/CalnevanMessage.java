/*
 * Wraps one protocol packet laid out as the encoded node address, a sequence byte, a type code
 * byte, then the payload. The factories assemble outgoing packets from integer arguments or a
 * length-prefixed string. fromBytes copies a received slice and decodes the address to find where
 * the payload starts. dataOffset is the shared anchor: the sequence sits at dataOffset-2 and the
 * type at dataOffset-1, and every indexed getter counts from dataOffset. isResponseTo pairs a sent
 * request with a received reply, and withSequence restamps the sequence byte.
 */
package calnevan.protocol;

import app.packet.SizedPacket;
import app.text.TextEncoding;

public final class CalnevanMessage extends SizedPacket {

  private final NodeAddress header;
  /**
   * Index of the first payload byte; every construction path sets it to the address's sub count
   * plus the two header bytes.
   */
  private final int dataOffset;

  private CalnevanMessage(byte[] bytes, NodeAddress head, int offset) {
    super(bytes);
    header = head;
    dataOffset = offset;
  }

  /**
   * Writes the address, the sequence, the type, each info value as one byte, a length byte, then
   * the string's characters one byte each. For a one-byte address, info {5} and payload "ab",
   * dataOff is 3 and strOff is 5, giving 7 bytes: address, seq, type, 5, 2, 'a', 'b'. Each value
   * keeps only its low 8 bits, so the payload must stay within 255 characters, all in Latin-1, to
   * read back intact through getStringAt.
   */
  public static final CalnevanMessage ofStringPayload(NodeAddress nextAddr, int msgNum, 
                                                    MessageType msgType, String payload, final int ...info) {
  	int length = info.length;
  	int strLen = payload.length();
    int dataOff = nextAddr.getSubCount() + 2;
    int strOff = dataOff + length + 1;
    byte[] bytes = new byte[strOff + strLen];
    
    nextAddr.write(bytes, 0);
    // The address fills the bytes before the header, so the sequence and type go right after it.
    int pos = dataOff - 2;
    bytes[pos++] = (byte) msgNum;
    bytes[pos++] = (byte) msgType.getCode();
    for(int i=0; i<length; i++)
    	bytes[pos++] = (byte) info[i];
    bytes[pos++] = (byte) strLen;
    for(int i=0; i<strLen; i++)
    	bytes[strOff++] = (byte) payload.charAt(i);
    return new CalnevanMessage(bytes, nextAddr, dataOff);
  }
  
  public static final CalnevanMessage ofIntPayload(NodeAddress nextAddr, int msgNum, 
                                                    MessageType msgType, final int ...info) {
  	int length = info.length;
    int dataOff = nextAddr.getSubCount() + 2;
    byte[] bytes = new byte[dataOff + length];
    
    nextAddr.write(bytes, 0);
    int pos = dataOff - 2;
    bytes[pos++] = (byte) msgNum;
    bytes[pos++] = (byte) msgType.getCode();
    for(int i=0; i<length; i++)
    	bytes[pos++] = (byte) info[i];
    return new CalnevanMessage(bytes, nextAddr, dataOff);
  }
  
  /**
   * Copies size bytes starting at offset into a fresh array, so later writes to packet do not
   * reach this message. The payload offset comes from the decoded address's sub count plus the two
   * header bytes.
   */
  public static final CalnevanMessage fromBytes(byte[] packet, int offset, int size) {
    byte[] data = new byte[size];
    for(int i=0; i<size; i++)
    	data[i] = packet[offset + i];
    
    NodeAddress head = NodeAddress.read(data, 0);
    return new CalnevanMessage(data, head, head.getSubCount() + 2);
  }
  
  /**
   * Builds a header-only message with an empty payload. dataOff is advanced past both header
   * bytes, so the stored offset equals the array length, matching the layout of the other
   * factories.
   */
  public static final CalnevanMessage create(NodeAddress nextAddr, int msgNum, 
                                                    MessageType msgType) {
    int dataOff = nextAddr.getSubCount();
    byte[] bytes = new byte[dataOff + 2];
    
    nextAddr.write(bytes, 0);
    bytes[dataOff++] = (byte) msgNum;
    bytes[dataOff++] = (byte) msgType.getCode();
    return new CalnevanMessage(bytes, nextAddr, dataOff);
  }
  
  /**
   * Character set that getStringAt and getTrimmedStringAt decode text with.
   */
  public static final TextEncoding charset = TextEncoding.LATIN1;
  
  public int getUnsignedByteAt(int index) {
  	return unsignedByte(getDataOffset() + index);
  }
  
  public int getIntAt(int index) {
  	return readIntLE(getDataOffset() + index);
  }
  
  public int getDataOffset() {
  	return dataOffset;
  }
  
  public int getShortAt(int index) {
  	return readShortLE(getDataOffset() + index);
  }
  
  /**
   * Reads a length-prefixed string: the byte at idx holds the length and the text follows it. A
   * zero length returns "" without decoding anything.
   */
  public String getStringAt(int idx) {
  	int offset = getDataOffset() + idx;
  	int length = unsignedByte(offset);
  	return (length == 0) ? "" : decodeString(++offset, length, charset);
  }
  
  /**
   * Copies from the start of the packet, address and header included, not from the payload.
   */
  public void copyTo(byte[] dest, int offset, int length) {
  	super.copyTo(0, dest, offset, length);
  }
  
  /**
   * Returns each payload byte as a value from 0 to 255; a header-only message yields an empty
   * array.
   */
  public int[] getDataAsInts() {
    int offset = getDataOffset();
    int n = getSize() - offset;
    int[] data = new int[n];
    
    for(int i=0; i<n; i++)
      data[i] = unsignedByte(offset + i);
    return data;
  }
  
  public NodeAddress getHeader() {
    return header;
  }
  
  /**
   * Returns the byte at dataOffset-2, the slot the factories fill with the message number passed
   * as msgNum.
   */
  public int getTrailer() {
  	return unsignedByte(dataOffset - 2);
  }
  
  /**
   * Works like getStringAt, but clamps the declared length to the bytes actually left in the
   * packet and drops trailing bytes at or below space. Example: a length byte of 6 with only 4
   * bytes left, "ab" plus two spaces, clamps to 4 and trims to "ab".
   */
  public String getTrimmedStringAt(int idx) {
  	int offset = getDataOffset() + idx;
  	int lenOff = offset++;
  	int length = unsignedByte(lenOff);
  	int len = getSize() - offset;
  	if(length > len)
  		length = len;
  	// Scans backward from the last byte and stops at the first byte above space, so inner spaces
  	// survive.
  	for(int i = length; --i >= 0 && unsignedByte(offset + i) <= ' ';)
  		--length;
  	return (length == 0) ? "" : decodeString(offset, length, charset);
  }
  
  /**
   * The type code sits in the byte just before the payload.
   */
  public MessageType getType() {
  	return MessageType.fromCode(unsignedByte(dataOffset - 1));
  }
  
  /**
   * Called on the request with a candidate reply. Drive and accessory acks must also carry the
   * same leading value, and CS_POM must match both the getIntAt value at 0 and byte 4. Unlisted
   * request types never match.
   */
  public boolean isResponseTo(CalnevanMessage msg) {
    MessageType myType = getType();
    MessageType msgType = msg.getType();
    boolean answer = true;
    
    switch(myType) {
    case BM_GET_RANGE:
      return (msgType == MessageType.BM_MULTIPLE);
    case BM_ADDR_GET_RANGE:
      return (msgType == MessageType.BM_ADDRESS);
      
    case BM_GET_CONFIDENCE:
      return (msgType == MessageType.BM_CONFIDENCE);
    
    case BOOST_OFF:
    case BOOST_ON:
    case BOOST_QUERY:
      return (msgType == MessageType.BOOST_STAT);
      
    case CS_SET_STATE:
      return (msgType == MessageType.CS_STATE);
    case CS_DRIVE:
    case CS_BIN_STATE:
      return ((msgType == MessageType.CS_DRIVE_ACK) && (this.getShortAt(0) == msg.getShortAt(0)));
    case CS_ACCESSORY:
      return ((msgType == MessageType.CS_ACCESSORY_ACK) && (this.getShortAt(0) == msg.getShortAt(0)));
    case CS_POM:
      return ((msgType == MessageType.CS_POM_ACK) && (this.getIntAt(0) == msg.getIntAt(0)) 
                    && (this.getUnsignedByteAt(4) == msg.getUnsignedByteAt(4)));
    case CS_PROG:
      return (msgType == MessageType.CS_PROG_STATE);
      
    case ACCESSORY_GET:
    case ACCESSORY_SET:
      return (msgType == MessageType.ACCESSORY_STATE);
    case ACCESSORY_PARA_GET:
    case ACCESSORY_PARA_SET:
      return (msgType == MessageType.ACCESSORY_PARA);
      
    case LC_CONFIG_GET:
    case LC_CONFIG_SET:
      return (msgType == MessageType.LC_CONFIG);
    case LC_OUTPUT:
    case LC_PORT_QUERY:
      // Either a status reply or a not-available reply is accepted.
      return  (msgType == MessageType.LC_STAT || msgType == MessageType.LC_NA);
    case LC_KEY_QUERY:
      return (msgType == MessageType.LC_KEY);
    
    case LC_MACRO_HANDLE:
      return (msgType == MessageType.LC_MACRO_STATE);
    case LC_MACRO_GET:
    case LC_MACRO_SET:
      return (msgType == MessageType.LC_MACRO);
    case LC_MACRO_PARA_GET:
    case LC_MACRO_PARA_SET:
      return (msgType == MessageType.LC_MACRO_PARA);
      
    case SYS_GET_ERROR:
      return (msgType == MessageType.SYS_ERROR);
    case SYS_GET_MAGIC:
      return (msgType == MessageType.SYS_MAGIC);
    case SYS_GET_P_VERSION:
      return (msgType == MessageType.SYS_P_VERSION);
    case SYS_GET_SW_VERSION:
      return (msgType == MessageType.SYS_SW_VERSION);
    case SYS_GET_UNIQUE_ID:
      return (msgType == MessageType.SYS_UNIQUE_ID);
    case SYS_IDENTIFY:
      return (msgType == MessageType.SYS_IDENTIFY_STATE);
    case SYS_PING:
      return (msgType == MessageType.SYS_PONG);
    
    case GET_PKT_CAPACITY:
      return (msgType == MessageType.PKT_CAPACITY);
    case LOCAL_PING:
      return (msgType == MessageType.LOCAL_PONG);
    
    case FEATURE_GET:
    case FEATURE_SET:
      return (msgType == MessageType.FEATURE);
    case FEATURE_GETALL:
      return (msgType == MessageType.FEATURE_COUNT);
    // Fetching the next entry accepts either the entry itself or a not-available reply; the node
    // table case below works the same way.
    case FEATURE_GETNEXT:
      return (msgType == MessageType.FEATURE || msgType == MessageType.FEATURE_NA);
      
    case VENDOR_GET:
    case VENDOR_SET:
      return (msgType == MessageType.VENDOR);
    case STRING_GET:
    case STRING_SET:
      return (msgType == MessageType.STRING);
      
    case NODETAB_GETALL:
      return (msgType == MessageType.NODETAB_COUNT);
    case NODETAB_GETNEXT:
      return (msgType == MessageType.NODETAB || msgType == MessageType.NODE_NA);  
      
    default:
      answer = false;
    }
    return answer;
  }
  
  /**
   * Returns this unchanged when the sequence byte already equals sequence. Otherwise it writes the
   * low 8 bits of sequence into the bytes from getBytes() and wraps them with the same header and
   * offset. A sequence outside 0 to 255 never equals the stored unsigned byte, so it always takes
   * the second path; 256, for example, is stored as 0.
   */
  public CalnevanMessage withSequence(int sequence) {
    int offset = dataOffset - 2;
    if(unsignedByte(offset) == sequence)
      return this;
    byte[] bytes = getBytes();
    bytes[offset] = (byte) sequence;
    return new CalnevanMessage(bytes, header, dataOffset);
  }
  
  @Override
  public String toString() {
    return describe(getType().name(), getDataOffset());
  } 
  
  @Override
  public int getSize2() {
  	return getSize() - getDataOffset();
  }

  /** The payload length (getSize2). */
  public int getLength() {
  	return getSize2();
  }
}
