/*
 * Speedbox packet holding one line of Latin-1 text, used both for outgoing commands and for lines
 * read from the device. Empty input maps to one shared empty instance, and byte input is copied
 * because the link reuses its read buffer. Helpers read the text back as a float or check it for a
 * decimal point; SpeedboxDevice uses that check to tell speed readings from word events.
 */
package app.speedbox;

import app.packet.Packet;
import app.text.TextEncoding;

public final class Reply extends Packet
  {
  private static TextEncoding encoding = TextEncoding.LATIN1;

  /**
   * Shared by all empty results, so an empty reply has no backing bytes.
   */
  public static Reply EMPTY = new Reply(new byte[0]);

  private Reply(byte[] data)
    {
    super(data);
    }

  //---------------------------------------------------------------------------

  public static Reply fromText(String value)
    {
    if (value == null || value.isEmpty())
      {
      return Reply.EMPTY;
      }

    byte[] data = encoding.encode(value);

    return new Reply(data);
    }

  //---------------------------------------------------------------------------

  public static Reply fromBytes(byte[] data, int start, int length)
    {
    if (length == 0)
      {
      return Reply.EMPTY;
      }

    // Buffer is reused, copy data for packet
    byte[] chunk = new byte[length];
    System.arraycopy(data, start, chunk, 0, length);

    return new Reply(chunk);
    }

  //---------------------------------------------------------------------------

  public float toFloat()
    {
    // Parses the whole text, so "12.5" gives 12.5; empty or non-numeric text yields NaN after the
    // parse error's stack trace is printed.
    int cnt = getSize();

    if (cnt > 0)
      {
      String text = decodeString(0, cnt, encoding);

      try
        {
        return Float.parseFloat(text);
        }

      catch (NumberFormatException thr)
        {
        thr.printStackTrace();
        }
      }

    return Float.NaN;
    }

  //---------------------------------------------------------------------------

  public boolean hasDecimal()
    {
    int cnt = getSize();

    for (int cx = 0; cx < cnt; cx++)
      {
      // Any '.' byte counts, so "1.2" and "a.b" both return true.
      if (unsignedByte(cx) == '.')
        {
        return true;
        }
      }

    return false;
    }

  //---------------------------------------------------------------------------
  // Packet
  //---------------------------------------------------------------------------

  @Override
  public String toString()
    {
    int cnt = getSize();

    if (cnt == 0)
      {
      return "";
      }

    return decodeString(0, cnt, encoding);
    }

  }
