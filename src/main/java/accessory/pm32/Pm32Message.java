/*
 * Frames of up to seven parameters for one of eight modules. Each has a header byte with bit 7
 * clear holding the module, positive and extended bits, then a status byte with bit 7 set holding
 * the opcode and parameter count. The parameters and a checksum byte follow. Pm32Reader relies on
 * this layout to find and size frames.
 */
package accessory.pm32;

import app.packet.TypedPacket;
import app.station.Checksums;

public final class Pm32Message extends TypedPacket
{
   Pm32Message(byte[] bytes)
   {
      super(bytes);
   }

   public static final Pm32Message create(boolean positive, boolean extended, int module, OpcodeType opcode,
      int... args)
   {
      if(args != null)
         if(args.length > 7)
            throw new IllegalArgumentException("Message size to big " + args.length);
      // A null argument array yields a frame with no parameters.
      int size = args != null ? args.length : 0;
      int header = 0x01;
      header |= (module & 0x07) << 2;
      if(positive)
         header |= 0x40;
      if(extended)
         header |= 0x20;
      // For module 3, positive, SWITCH_RED and two parameters, the header is 0x01 | 0x0C | 0x40 =
      // 0x4D and the status is 0x80 | 0x18 | 2 = 0x9A, giving five bytes in all.
      int status = 0x80 | ((opcode.getCode() & 0x0F) << 3);
      status |= size & 0x07;
      byte[] data = new byte[size + 3];
      data[0] = (byte)header;
      data[1] = (byte)status;
      for(int i = 0; i < size; i++)
      {
         data[i + 2] = (byte)(0x80 | (args[i] & 0x7F));
      }
      data[data.length - 1] = checksum(data, 0, data.length - 1);
      return new Pm32Message(data);
   }

   static final Pm32Message copyOf(byte[] data, int start, int length)
   {
      byte[] bytes = new byte[length];
      for(int i = 0; i < bytes.length; i++)
      {
         bytes[i] = data[start + i];
      }
      return new Pm32Message(bytes);
   }

   private static byte checksum(byte[] data, int start, int end)
   {
      int sum = Checksums.sum(data, start, end);
      // Pm32Reader accepts the frame when Checksums.sum over it has zero low seven bits.
      return (byte)(0x80 | ((~sum) + 1));
   }

   public final int getParameter(int position)
   {
      // Parameters start after the header and status bytes.
      return unsignedByte(position + 2) & 0x7F;
   }

   /**
    * @return Module address
    */
   public int getModule()
   {
      int i = unsignedByte(0);
      return (i >>> 2) & 0x07;
   }

   public OpcodeType getOpcode()
   {
      int x = unsignedByte(1);
      int cmd = ((x >>> 3) & 0x0F);
      return OpcodeType.fromCode(cmd);
   }

   /**
    * @return Module address
    */
   @Override
   public int getType()
   {
      return getModule();
   }

   public boolean isPositive()
   {
      return (unsignedByte(0) & 0x40) != 0;
   }

   @Override
   public String toString()
   {
      int len = getSize();
      StringBuilder buf = new StringBuilder(len * 3 + 32);
      buf.append("Message (").append(len).append(')');
      buf.append(this.isPositive() ? '+' : '-');
      if(isExtended())
         buf.append(" H");
      buf.append(" : ");
      appendBytes(buf, 0);
      return buf.toString();
   }

   @Override
   public final int getSize2()
   {
      return unsignedByte(1) & 7;
   }

   @Override
   public boolean isExtended()
   {
      return (unsignedByte(0) & 0x20) != 0;
   }
}
