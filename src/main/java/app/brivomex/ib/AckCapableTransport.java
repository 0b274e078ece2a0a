package app.brivomex.ib;

import app.station.MessageReader;

/**
 * Handles the acknowledgement of sent messages by the transport.
 * The use of the method {@linkplain #checkAcknowledgement() } may produce
 * warnings or logging messages, it does not throw exceptions.
 */
public interface AckCapableTransport extends MessageReader<BrivoMexMessage> {

    /**
     * False when the transport gave no acknowledgement or reported a failure.
     */
    boolean checkAcknowledgement();

}
