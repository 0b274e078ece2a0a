/*
 * Turns each text line from the input stream into a FeedLine, reading one line per call.
 */
package feed.reader;

import app.station.MessageReader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LineReader implements MessageReader<FeedLine> {

  private final BufferedReader reader;

  public LineReader(InputStream input) {
    reader = new BufferedReader(new InputStreamReader(input));
  }

  @Override
  public FeedLine read() throws IOException {
    String text = reader.readLine();

    if (text == null) {
      // At end of stream reading stops with an EOFException instead of returning null.
      throw new EOFException();
    }

    if (text.trim().length() == 0) {
      // Blank or whitespace-only lines yield null rather than a packet.
      return null;
    }

    // drop a trailing terminator
    if (text.endsWith(";")) {
      // Only one trailing ';' is removed, so "12,3;" becomes "12,3".
      text = text.substring(0, text.length() - 1);
    }

    return FeedLine.of(text);
  }
}
