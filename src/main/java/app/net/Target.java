package app.net;

import app.station.ConnectionType;

/**
 * Defines a connection target.
 */
public interface Target {

    /**
     * Each implementation returns one fixed type, e.g. FILE or DATAGRAM.
     */
    ConnectionType getProtocol();

}
