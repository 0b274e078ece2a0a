/*
 * Binds Om32Base to an Om32Protocol over the given stream. It allows 16 modules, takes the queue
 * count and retransmit flag from Om32Config, and forwards every dispatched message to the
 * protocol.
 */
package accessory.pm32;

import app.station.DuplexStream;

import java.io.IOException;

public final class Om32Session extends Om32Base {
    private final Om32Protocol queue;

    public Om32Session(DuplexStream stream, Om32Config handler) {
        super(handler, 16, handler.getMaximumQueueCount());
        this.queue = new Om32Protocol(stream, handler.getCallback(), handler.isRetransmit());
    }

    @Override
    protected void releaseHardware() {
        // The dispatcher's task queue is shut down before the protocol is closed.
        super.releaseHardware();
        queue.close();
    }

    @Override
    public void writeMessage(Om32Message2 message) throws IOException {
        queue.writeMessage(message);
    }

    @Override
    protected void initializeStation() throws IOException {
        // The protocol queue starts here and is stopped again in releaseHardware.
        queue.flushInput();
    }

}
