/*
 * Builds and decodes frames of up to 39 seven-bit parameters: a header byte with bit 7 clear, the
 * parameters with bit 7 set, and a checksum byte. Under eight parameters the header sets bit 0x08
 * and can carry toggle and two status bits. Longer frames clear 0x08 and put extra size bits in
 * 0x30, which getSize2 and Om32Reader decode the same way.
 */
package accessory.pm32;

import app.packet.SizedPacket;
import app.station.Checksums;

public final class Om32Message3 extends SizedPacket
{
   private Om32Message3(byte[] bytes)
   {
      super(bytes);
   }

   static final Om32Message3 copyOf(byte[] data, int start, int length)
   {
      byte[] bytes = new byte[length];
      for(int i = 0; i < bytes.length; i++)
      {
         bytes[i] = data[start + i];
      }
      return new Om32Message3(bytes);
   }

   private static byte checksum(byte[] data, int start, int end)
   {
      int sum = Checksums.sum(data, start, end);
      // Negates the sum and sets bit 7. The readers accept a frame when Checksums.sum over all its
      // bytes, this one included, has zero low seven bits.
      return (byte)(0x80 | ((~sum) + 1));
   }

   private int getHeader()
   {
      return unsignedByte(0);
   }

   private byte[] getBodyFrom(int pos)
   {
      int newLength = getSize() - pos;
      byte[] bytes = new byte[newLength];
      copyTo(pos, bytes, 0, newLength);
      return bytes;
   }

   public static final Om32Message3 create(boolean toggle, boolean fault, boolean hold, int... args)
   {
      if(args == null)
         args = new int[0];
      if(args.length > 39)
         throw new IllegalArgumentException("Message size to big " + args.length);
      // For 17 parameters the header gets 1 from the low bits and (9 & 0x18) << 1 = 0x10, and
      // getSize2 reads back ((0x10 >>> 1) | 1) + 8 = 17.
      int header = args.length & 7;
      if(args.length < 8)
      {
         header |= 0x08;
         if(fault)
            header |= 0x20;
         if(hold)
            header |= 0x10;
      }
      else
      {
         // Long form: upper size bits are stored in bits 4 and 5
         header = header | (((args.length - 8) & 0x18) << 1);
      }
      if(toggle)
         header |= 0x40;
      byte[] data = new byte[args.length + 2];
      data[0] = (byte)header;
      for(int i = 0; i < args.length; i++)
      {
         data[i + 1] = (byte)(0x80 | (args[i] & 0x7F));
      }
      data[data.length - 1] = checksum(data, 0, data.length - 1);
      return new Om32Message3(data);
   }

   public final int getParameter(int pos)
   {
      return unsignedByte(pos + 1) & 0x7F;
   }

   public final int getWordParameter(int pos)
   {
      int hi = getParameter(pos);
      int lo = getParameter(pos + 1);
      return (hi << 7) | lo;
   }

   public Message toMessage()
   {
      byte[] bytes = getBodyFrom(2);
      // Drops the header and the first parameter, then rewrites the second parameter as a header
      // with bits 0 and 1 set and its low four bits shifted up by two.
      bytes[0] = (byte)(0x03 | ((bytes[0] & 0x0F) << 2));
      return new Message(bytes);
   }

   public Pm32Message toPm32Message()
   {
      byte[] bytes = getBodyFrom(2);
      bytes[0] = (byte)(0x01 | ((bytes[0] & 0x07) << 2));
      return new Pm32Message(bytes);
   }

   public boolean isFault()
   {
      return (getHeader() & 0x28) == 0x28;
   }

   public boolean isHold()
   {
      return (getHeader() & 0x18) == 0x18;
   }

   public boolean isShortForm()
   {
      // True when bit 0x08 is clear, which create produces only for eight or more parameters.
      return (getHeader() & 0x08) == 0;
   }

   public boolean isPositive()
   {
      return (getHeader() & 0x40) != 0;
   }

   @Override
   public String toString()
   {
      int len = getSize();
      StringBuilder buf = new StringBuilder(len * 3 + 32);
      buf.append("Message ");
      buf.append(" (").append(len).append(')');
      buf.append(this.isPositive() ? '+' : '-');
      if(this.isFault())
         buf.append(" F");
      if(this.isHold())
         buf.append(" H");
      buf.append(" : ");
      appendBytes(buf, 0);
      return buf.toString();
   }

   @Override
   public final int getSize2()
   {
      int header = getHeader();
      int num = header & 0x07;
      if((header & 0x08) == 0)
         num = (((header & 0x30) >>> 1) | num) + 8;
      return num;
   }
}
