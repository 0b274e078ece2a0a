/*
 * Reads and writes bus messages on a duplex stream and tracks which bus the interface currently
 * has selected. With more than one bus, sendMessage emits a bus-select sequence before any message
 * for a different bus. Any message on address 126, whether written or received, updates the
 * tracked bus without emitting a select. Incoming bytes are decoded by MessageDecoder and tagged
 * with the tracked bus. sendRequest sends a message and waits up to one second for the reply,
 * queueing event messages that arrive meanwhile. All access to the current bus and most writes are
 * synchronized on this object.
 */
package c.a.n.d.bus;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.slx.ExtendedSlxPort;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BusEventManager extends AbstractReadDevice<BusMessage> {
    private static final Logger logger = Logger.getLogger(ExtendedSlxPort.class.getName());
    private final MessageDecoder decoder;
    private int currentBus;
    private final int busCount;


    public BusEventManager(DuplexStream ch, ErrorHandler callback, PacketListener<BusMessage> listener, int busCount) {
        super("M\u00fct SLX", ch, callback, listener);
        this.currentBus = 0;
        this.busCount = busCount;
        this.decoder = new MessageDecoder(ch.getInput());
    }


    /**
     * Buses 0 to 9 are selected with a single byte, 240 plus the bus (bus 3 gives 243); higher
     * numbers send 0xFE followed by the bus number.
     */
    private synchronized void writeBusAddress(int bus) throws IOException {
        if (bus < 10) {
            output.write(240 + bus);
        } else {
            output.write(0xFE);
            output.write(bus);
        }
    }


    /**
     * Returns true only when the selection actually changes, so a select sequence is written just
     * once per switch.
     */
    private synchronized boolean setCurrentBus(int bus) {
        if (this.currentBus == bus) {
            return false;
        }
        this.currentBus = bus;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Changed to bus " + bus);
        }
        return true;
    }


    /**
     * Three-byte messages with the MSB set in their last byte are unsolicited events; they are
     * handed to enqueue and the wait continues, so only another message counts as the reply. After
     * 1000 ms with no message the result is null.
     */
    public final synchronized BusMessage sendRequest(BusMessage request) throws IOException {
        sendMessage(request);
        final long deadline = System.currentTimeMillis() + 1000;
        BusMessage response;
        for (;;) {
            response = readWithTimeout(deadline);
            if (response == null) {
                break;
            }

            if (!response.hasExtendedFlag()) {
                break;
            }

            enqueue(response);
        }
        if (response == null) {
            logger.warning("Timeout on request: " + request);
            return null;
        }

        return response;
    }


    public final void sendCommand(int bus, int address, int value) throws IOException {
        sendMessage(BusMessage.newPair(bus, address, value));
    }


    public final synchronized void sendMessage(BusMessage message) throws IOException {
        if (busCount > 1) {
            final int address = message.getAddress();
            // A message to address 126 selects the bus itself, so no extra select is written; only
            // a write (MSB set) changes the tracked bus, a read of 126 leaves it.
            if (address == 126) {
                //Intercept bus selection writes
                if (message.isWriteFlag()) {
                    setCurrentBus(message.getValue());
                }
            } else {
                final int bus = message.getBus();
                if (setCurrentBus(bus)) {
                    writeBusAddress(bus);
                }
            }
        }

        super.writeMessage(message);
    }


    @Override
    public final void flushInput() throws IOException {
        // Resending the select byte after discarding input puts the interface back in line with
        // the tracked bus.
        super.flushInput(); 
        writeBusAddress(getCurrentBus());
    }


    public final synchronized int getCurrentBus() {
        return currentBus;
    }


    public final BusMessage readRegister(int busNumber, int register) throws IOException {
        return sendRequest(BusMessage.newShort(busNumber, register));
    }


    @Override
    protected final synchronized BusMessage readMessage() throws IOException {
        // The tracked bus is used for messages whose bytes do not name a bus.
        final BusMessage message = decoder.decodeMessage(currentBus);

        //Track the bus reported on address 126.
        if (busCount > 1 && message.getAddress() == 126) {
            setCurrentBus(message.getValue());
        }

        return message;
    }
}
