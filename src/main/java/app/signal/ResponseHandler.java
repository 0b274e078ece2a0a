package app.signal;

import com.app.core.layout.protocol.Packet;

/**
 * Receives input packets, one call per packet.
 */
public interface ResponseHandler {

    /**
     * Handles the given input packet.
     * @param input the input packet.
     */
    void handle(Packet input);
}
