/*
 * Immutable value holding an address, a length and a SelectableProtocol payload. All three are set
 * once in the constructor and exposed through getters, so the slot can be passed wherever a
 * Payload is expected.
 */
package app.loco;

import loco.protocol.SelectableProtocol;
import app.station.Payload;

final class ResponseSlot implements Payload {

    private final int address;
    private final int length;
    private final SelectableProtocol payload;

    public ResponseSlot(final int address, final int length, final SelectableProtocol payload) {
        super();
        this.address = address;
        this.length = length;
        this.payload = payload;
    }

    public int getAddress() {
        return address;
    }

    /**
     * @return Returns the size.
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @return Returns the payload.
     */
    public SelectableProtocol getPayload() {
        return payload;
    }
}
