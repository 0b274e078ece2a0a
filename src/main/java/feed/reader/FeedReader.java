/*
 * Supplies packets to the base read device by handing each readMessage call to a LineReader over
 * the stream's input; the synchronized method keeps concurrent callers off the shared buffered
 * reader one at a time.
 */
package feed.reader;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;

/**
 * Reads feedback lines from the stream.
 */
public final class FeedReader extends AbstractReadDevice<FeedLine> {

  private final LineReader lineSource;

  public FeedReader(DuplexStream s, ErrorHandler sys, PacketListener<FeedLine> callback) {
    super("Games on Track", s, sys, callback);
    this.lineSource = new LineReader(s.getInput());
  }

  @Override
  protected final synchronized FeedLine readMessage() throws IOException {
    return lineSource.read();
  }
}
