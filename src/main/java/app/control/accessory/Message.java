/*
 * Wraps one LoDi packet as bytes: a three-byte header of kind, opcode and request id, followed by
 * a payload. Factory methods build requests from byte arguments and an optional length-prefixed
 * text, while the byte-array constructor decodes received frames. Payload accessors take positions
 * relative to the end of the header, and isReplyTo pairs a reply with its request by opcode and
 * id.
 */
package app.control.accessory;

import app.codec.BaseAlphabetCodec;
import app.packet.SizedPacket;
import app.text.TextEncoding;

/**
 * Implements the transport wrapper for the LoDi protocol.
 */
public final class Message extends SizedPacket {
  private final MessageKind kind;
  private final Opcode opcode;

  private Message(MessageKind kind, Opcode opcode, int id) {
    super(new byte[] {(byte) kind.getValue(), (byte) opcode.getValue(), (byte) id});

    this.kind = kind;
    this.opcode = opcode;
  }

  Message(byte[] message) {
    super(message);

    // Kind and opcode are read as unsigned bytes, so the array needs at least two bytes; an
    // unknown kind becomes NACK and an unknown opcode becomes UNKNOWN.
    this.kind = MessageKind.forValue((int) (message[0]) & 0xFF);
    this.opcode = Opcode.forValue((int) (message[1]) & 0xFF);
  }

  public static Message createWithText(MessageKind kind, Opcode opcode, int id, String text, BaseAlphabetCodec codec, int... args) {
    int textLength = text.length();
    int argCount = args.length;
    // The layout is header, then args, then one text length byte, then the text; e.g. two args and
    // "ab" give offset 6 and an 8-byte array.
    int textOffset = 3 + 1 + argCount;
    int size = textOffset + textLength;

    byte[] res = new byte[size];

    res[0] = (byte) kind.getValue();
    res[1] = (byte) opcode.getValue();
    res[2] = (byte) id;

    for (int i = 0; i < argCount; i++) {
      res[3 + i] = (byte) args[i];
    }
    res[3 + argCount] = (byte) textLength;

    codec.encode(text, res, textOffset, textLength, (byte) '?');

    return new Message(res);
  }

  public static Message create(MessageKind kind, Opcode opcode, int id, int... args) {
    int argCount = args.length;
    if (argCount == 0) {
      // Without args the packet is only the header.
      return Message.createEmpty(kind, opcode, id);
    }
    byte[] res = new byte[3 + argCount];

    res[0] = (byte) kind.getValue();
    res[1] = (byte) opcode.getValue();
    res[2] = (byte) id;

    for (int i = 0; i < argCount; i++) {
      res[3 + i] = (byte) args[i];
    }
    return new Message(res);
  }

  private String decodeString(int offset, int length) {
    return ((length == 0) ? "" : decodeString(offset, length, TextEncoding.LATIN1));
  }

  public static Message createEmpty(MessageKind kind, Opcode opcode, int id) {
    return new Message(kind, opcode, id);
  }

  public int getSignedAt(int pos) {
    return readShortLE(3 + pos);
  }

  public int getId() {
    return unsignedByte(2);
  }

  public int getIntAt(int pos) {
    return unsignedByte(3 + pos);
  }

  public int getUnsignedAt(int pos) {
    // One byte at an absolute position: every caller starts at getHeaderSize() and steps by one.
    return unsignedByte(pos);
  }

  /** Returns the size of the kind, opcode and id header. */
  public final int getHeaderSize() {
    return 3;
  }

  public String getString(int pos) {
    int off = 3 + pos;
    int length = unsignedByte(off);
   
    return decodeString(off + 1, length);
  }

  public String[] getStrings(int pos) {
    int off = 3 + pos;
    // The payload holds a count byte followed by that many length-prefixed Latin-1 strings; e.g.
    // bytes 2,1,'a',0 give "a" and "".
    int count = unsignedByte(off++);
    String[] res = new String[count];

    for (int i = 0; i < count; i++) {
      int length = unsignedByte(off++);
      res[i] = decodeString(off, length);
      off += length;
    }
    return res;
  }

  public int getWordAt(int pos) {
    return readShortBE(3 + pos);
  }

  public Opcode getOpcode() {
    return opcode;
  }

  public MessageKind getKind() {
    return kind;
  }

  /**
   * Ids are compared as stored single bytes, so counter values 258 and 2 both travel as id 2.
   */
  public boolean isReplyTo(Message op) {
    return (opcode.equals(op.opcode)) && (getId() == op.getId());
  }

  @Override
  public int hashCode() {
    return opcode.getValue();
  }

  @Override
  public final int getSize2() {
    // Payload length, excluding the three header bytes.
    return getSize() - 3;
  }

  @Override
  public String toString() {
    return describe(kind.name() + "/" + opcode.name(), 3);
  }  
}
