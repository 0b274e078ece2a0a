/*
 * Immutable payload that bundles a node with an address, a port and a length, all fixed at
 * construction and read back through getters.
 */
package calnevan.protocol;

import app.station.Payload;

public final class NodePortEvent implements Payload {
    private final Node node;
    private final int address;
    private final int port;
    private final int length;

    /**
     * The arguments come in the order address, length, port, which differs from the field order,
     * so callers must pass length before port.
     */
    public NodePortEvent(final Node node, final int addr, final int length, final int port) {
        this.node = node;
        address = addr;
        this.length = length;
        this.port = port;
    }

    public int getAddress() {
        return address;
    }

    public Node getNode() {
        return node;
    }

    public int getPort() {
        return port;
    }

    public int getLength() {
        return length;
    }
}
