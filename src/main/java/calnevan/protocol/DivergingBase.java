package calnevan.protocol;

import app.station.MessageSink;

/**
 * A DivergingBase is just a MessageSink.
 */

public interface DivergingBase extends MessageSink {
}
