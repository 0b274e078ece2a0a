/*
 * Write-only OM32 device on the event queue. Each message is encoded and written once, and written
 * again with the repeat flag when retransmit is enabled. readMessage always returns null, so
 * nothing is read back.
 */
package accessory.pm32;

import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.EventQueueDevice;

import java.io.IOException;

public class Om32Protocol extends EventQueueDevice<Om32Message> implements Om32Writer {
    private final boolean retransmit;

    public Om32Protocol(DuplexStream stream, ErrorHandler errorHandler, boolean retransmit) {
        super("OM32 protocol", stream, errorHandler, null);
        this.retransmit = retransmit;
    }

    @Override
    public synchronized void writeMessage(Om32Message2 msg) throws IOException {
        writeMessage(Om32Message.encode(msg, false));
        if (retransmit) {
            writeMessage(Om32Message.encode(msg, true));
        }
    }

    @Override
    protected Om32Message readMessage() {
        return null;
    }

}
