/*
 * Builds and reads fixed 13-byte CAN frames. Bytes 0..3 hold the priority, command code, response
 * bit and address, byte 4 the data length, and bytes 5..12 the data. The create methods start with
 * createHeader, then write big-endian 16- and 32-bit values and single bytes into the data area,
 * and most reject more than 8 data bytes. The read methods add 5 to positions so callers index the
 * data from 0, while getCommand, isResponse and isResponseTo decode the header.
 */
package app.central;

import app.packet.SizedPacket;

import java.nio.ByteBuffer;

/**
 * Format of a CAN message:
 * 4 bytes of ID: 4 bits of priority, 8 bits of command, 1 bit of response, 16 bits of address
 * 1 byte of length: 0..8
 * 8 bytes of data: not all of them might be used
 */
public final class CanMessage extends SizedPacket {

   private CanMessage(byte[] data) {
      super(data);
   }

   /**
    * Big-endian, so 0x1234 gives 0x12 then 0x34. It returns the count written so callers can
    * advance pos.
    */
   private static int writeShort(byte[] data, int pos, int value) {
      data[pos++] = (byte) (value >>> 8);
      data[pos] = (byte) value;
      return 2;
   }

   public static CanMessage createWithText(int priority, CanCommand command, int len, String value) {
      if (len > 8) {
         throw new IllegalArgumentException("Data size too long: " + len);
      }
      byte[] data = createHeader(priority, command, len);
      // A string shorter than len leaves the trailing data bytes zero while the length byte still
      // says len. Only the low byte of each char is kept.
      len = Math.min(len, value.length());
      for (int i=0; i < len; i++) {
         data[5 + i] = (byte) value.charAt(i);
      }
      return new CanMessage(data);
   }

   public static CanMessage createWithData(int priority, CanCommand command, int... data) {
      int len = data.length;
      if (len > 8) {
         throw new IllegalArgumentException("Data size too long: " + len);
      }
      byte[] bytes = createHeader(priority, command, len);
      for (int i=0; i < len; i++) {
         bytes[5 + i] = (byte) data[i];
      }
      return new CanMessage(bytes);
   }

   public static CanMessage createWithIntsAndData(int priority, CanCommand command, int value1, int value2, int... data) {
      // The two 16-bit values take 4 data bytes, leaving room for at most 4 extra bytes.
      int len = data.length + 4;
      if (len > 8) {
         throw new IllegalArgumentException("Data size too long: " + len);
      }
      byte[] bytes = createHeader(priority, command, len);
      int pos = 5;
      pos += writeShort(bytes, pos, value1);
      pos += writeShort(bytes, pos, value2);
      for (int i=0; i < data.length; i++) {
         bytes[pos + i] = (byte) data[i];
      }
      return new CanMessage(bytes);
   }

   public static CanMessage createWithThreeIntsAndData(int priority, CanCommand command, int value1, int value2, int value3, int... data) {
      // The three 16-bit values take 6 data bytes, so at most 2 extra bytes fit.
      int len = data.length + 6;
      if (len > 8) {
         throw new IllegalArgumentException("Data size too long: " + len);
      }
      byte[] bytes = createHeader(priority, command, len);
      int pos = 5;
      pos += writeShort(bytes, pos, value1);
      pos += writeShort(bytes, pos, value2);
      pos += writeShort(bytes, pos, value3);
      for (int i=0; i < data.length; i++) {
         bytes[pos + i] = (byte) data[i];
      }
      return new CanMessage(bytes);
   }

   /**
    * The form for a 32-bit value with its extra bytes already in an array: as createWithIntAndData.
    */
   public static CanMessage createWithIntsAndData(int priority, CanCommand command, int value, int[] data) {
      return createWithIntAndData(priority, command, value, data);
   }

   public static CanMessage createWithIntAndData(int priority, CanCommand command, int value, int... data) {
      int len = data.length + 4;
      if (len > 8) {
         throw new IllegalArgumentException("Data size too long: " + len);
      }
      byte[] bytes = createHeader(priority, command, len);
      int pos = 5;
      pos += writeInt(bytes, pos, value);
      for (int i=0; i < data.length; i++) {
         bytes[pos + i] = (byte) data[i];
      }
      return new CanMessage(bytes);
   }

   public static CanMessage fromBytes(byte[] src, int offset, int length) {
      // Returns null for lengths outside 1..13, and shorter input leaves the rest of the 13-byte
      // frame zero.
      if (length <= 0 || length > 13) {
         return null;
      }
      byte[] data = new byte[13];
      for (int i=0; i < length; i++) {
         data[i] = src[offset + i];
      }
      return new CanMessage(data);
   }

   /**
    * The 8-bit command code is split: its top bit goes to bit 0 of byte 0 below the four priority
    * bits, and its low 7 bits go to bits 1..7 of byte 1, leaving the response bit clear. Priority
    * 0 with PING (0x18) gives byte 0 = 0x00 and byte 1 = 0x30. Bytes 2 and 3 are fixed values.
    */
   private static byte[] createHeader(int priority, CanCommand command, int len) {
      int addr = command.getCode();
      byte[] data = new byte[13];
      data[0] = (byte) (((priority & 0xF) << 4) | (addr >>> 7 & 1));
      data[1] = (byte) ((addr & 0x7F) << 1);
      data[2] = (byte) (0xBF);
      data[3] = (byte) 0x46;
      data[4] = (byte) len;
      return data;
   }

   public static CanMessage createWithValue(int priority, CanCommand command, int value1, int value2) {
      // The length is fixed at 6: a 32-bit value followed by a 16-bit value.
      byte[] data = createHeader(priority, command, 6);
      int pos = 5;
      pos += writeInt(data, pos, value1);
      writeShort(data, pos, value2);
      return new CanMessage(data);
   }

   private static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte) (value >>> 24);
      data[pos++] = (byte) (value >>> 16);
      data[pos++] = (byte) (value >>> 8);
      data[pos] = (byte) value;
      return 4;
   }

   public int readDataByte(int pos) {
      return unsignedByte(pos + 5);
   }

   public final int copyData(byte[] bytes, int pos, int len) {
      // Copies no more than the frame's declared data length and returns the number of bytes
      // copied.
      len = Math.min(getSize2(), len);
      copyTo(5, bytes, pos, len);
      return len;
   }

   /**
    * The callers read 4-byte values (uids, stream lengths) with readDataInt and 2-byte values
    * with readDataShort.
    */
   public final int readDataInt(int pos) {
      return readIntBE(pos + 5);
   }

   public final int readDataShort(int pos) {
      return readShortBE(pos + 5);
   }

   public CanCommand getCommand() {
      // Reverses createHeader: bit 0 of byte 0 becomes bit 7 of the code, and the top 7 bits of
      // byte 1 become its low bits. Codes with no entry give UNKNOWN.
      return CanCommand.fromCode(((unsignedByte(0) & 0x1) << 7) | (unsignedByte(1) >>> 1));
   }

   public int getAddress() {
      // The top six bits of byte 2 become bits 7..12, and the low seven bits of byte 3 become bits
      // 0..6.
      return ((unsignedByte(2) & 0b11111100) << 5) | (unsignedByte(3) & 0x7F);
   }

   public boolean isResponse() {
      return (unsignedByte(1) & 1) != 0;
   }

   public boolean isResponseTo(CanMessage request) {
      // A reply matches when byte 0 is identical and byte 1 equals the request's with the response
      // bit set; the address bytes are not compared. So a request with byte 1 = 0x30 needs 0x31.
      return unsignedByte(0) == request.unsignedByte(0) && (unsignedByte(1) == (request.unsignedByte(1) | 1));
   }

   public final int writeDataTo(ByteBuffer buffer, int maxLen) {
      // Writes no more than maxLen or the declared length, whichever is smaller.
      int len = Math.min(maxLen, getSize2());
      putInto(buffer, 5, len);
      return len;
   }

   @Override
   public String toString() {
      return describe(getCommand().name(), 5);
   }

   @Override
   public int getSize2() {
      return unsignedByte(4);
   }

}
