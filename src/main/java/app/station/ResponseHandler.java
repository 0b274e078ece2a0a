package app.station;

import app.layout.model2.AccessoryState3;

import java.io.IOException;

/**
 * Handler that handles responses from a command station.
 */
public interface ResponseHandler
{
    /**
     * Handle the received state of the given accessory.
     *
     * @param address   The address of the accessory.
     * @param state     The received state of the accessory.
     * @throws IOException  if the message cannot be delivered.
     */
    void receive(int address, AccessoryState3 state) throws IOException;
}
