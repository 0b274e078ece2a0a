package app.signal;

import app.io2.Packet;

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
