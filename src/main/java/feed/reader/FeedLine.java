/*
 * Wraps one text line as a packet: of encodes the string with charset into the packet bytes and
 * also keeps the string, so getText returns it directly and decodes the whole packet only when no
 * string is stored.
 */
package feed.reader;

import app.packet.Packet;
import app.text.TextEncoding;

public final class FeedLine extends Packet {

  public static final TextEncoding charset = TextEncoding.LATIN1;

  private final String text;

  private FeedLine(byte[] original, String completeString) {
    super(original);
    this.text = completeString;
  }

  public static FeedLine of(String line) {
    byte[] buffer = charset.encode(line);
    return new FeedLine(buffer, line);
  }

  @Override
  public String toString() {
    return describe("GoT", 0);
  }

  public String getText() {
    if (text == null) {
      return decodeString(0, getSize(), charset);
    }
    return text;
  }
}
