/*
 * Controller for a link where each message is framed by a two-byte little-endian length and a
 * two-byte code. XpressNet messages are sent under the XBUS code, or under their own code when
 * they carry one, and BrivoMex messages under BRIVOMEX_LAN. Incoming data is parsed by a
 * LenientMessageReader. Reply matching classifies both messages by Command to decide which replies
 * are intermediate, while sendAndCheck only writes.
 */
package app.loco;

import app.brivomex.ib.BrivoMexMessage;
import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.io.PrefetchInputStream;

import java.io.IOException;

public final class XBusConnection extends XpressNetController {
    /**
     * Cached codes written into frame headers.
     */
    private static final int xbusCode = Command.XBUS.getCode();
    private static final int lanCode = Command.BRIVOMEX_LAN.getCode();

    public XBusConnection(final DuplexStream streams, final ErrorHandler errorHandler,
                          final PacketListener<XpressNetMessage> packetConsumer) {
        super(streams, errorHandler, packetConsumer);
    }

    private final void writeLittleEndian(final int value) throws IOException {
        output.write(value & 255);
        // output.write keeps the low eight bits of each argument, so 0x0140 goes out as 0x40 then
        // 0x01.
        output.write(value >>> 8);
    }

    @Override
    protected boolean isIntermediate(final XpressNetMessage msg1, final XpressNetMessage msg2) {
        if (msg2 == null) {
            // With no reply to compare, nothing is intermediate.
            return false;
        }
        final Command type1 = Command.fromMessage(msg1);
        final Command type2 = Command.fromMessage(msg2);
        switch (type1) {
        case XBUS:
            // After an XBUS request, any non-XBUS message is intermediate; an XBUS reply falls
            // back to the base rule.
            return type2.isXBus() ? super.isIntermediate(msg1, msg2) : true;
        case RMBUS_DATA:
            // For a data request, only the matching event type is not intermediate: RMBUS_DATA
            // accepts RMBUS_EVENT, and SYSTEM_DATA and RAILCOM_DATA work the same way.
            return type2 != Command.RMBUS_EVENT;
        case SYSTEM_DATA:
            return type2 != Command.SYSTEM_EVENT;
        case RAILCOM_DATA:
            return type2 != Command.RAILCOM_EVENT;
        default:
            // Any other type accepts only a reply of the same type, so for GET_SERIAL every
            // message except GET_SERIAL is intermediate.
            return type2 != type1;
        }
    }

    @Override
    protected final synchronized XpressNetMessage readMessage() throws IOException {
        return protocolHandler.read();
    }

    @Override
    public final synchronized XpressNetMessage sendWithTimeout(final XpressNetMessage msg, final int timeout) throws IOException {
        this.writeMessage(msg);
        final XpressNetMessage reply = this.waitForResponse(msg, timeout);
        // A missing reply, or one under the XBUS code, goes to checkTimeout; replies under any
        // other code are returned without that check.
        if (reply == null || reply.getLittleEndianValue() == xbusCode) {
            checkTimeout(msg, reply);
        }
        return reply;
    }

    @Override
    public final synchronized boolean sendAndCheck(final XpressNetMessage msg) throws IOException {
        // Writes without reading a reply and reports success.
        this.writeMessage(msg);
        return true;
    }

    /**
     * Discards what is left on input, such as a late reply to a request that timed out, so it
     * cannot be taken for the reply to the next request.
     */
    public final synchronized void clearPending() {
        input.drain();
    }

    @Override
    protected LenientMessageReader createHandler(final PrefetchInputStream input) {
        return new LenientMessageReader(input);
    }

    public final synchronized BrivoMexMessage sendBrivoMex(final BrivoMexMessage msg) throws IOException {
        this.writeBrivoMex(msg);
        // BrivoMex sends never wait for an answer and always return null.
        return null;
    }

    protected final synchronized void writeBrivoMex(final BrivoMexMessage msg) throws IOException {
        final int size = msg.getSize();
        // The length counts itself and the code, so a 6-byte BrivoMex message gives 10.
        this.writeLittleEndian(size + 4);
        writeLittleEndian(lanCode);
        // An empty message writes only the four framing bytes.
        if (size > 0) {
            msg.writeRange(output, 0, size);
        }
        output.flush();
    }

    @Override
    protected final synchronized void writeMessage(final XpressNetMessage msg) throws IOException {
        final int offset = msg.getOffset();
        // The length covers the bytes after the header offset plus the four framing bytes, so a
        // 9-byte message at offset 2 writes a length of 11.
        final int size = msg.getSize() - offset;
        this.writeLittleEndian(size + 4);
        // With no offset the message has no code of its own and XBUS is written; otherwise its own
        // code goes in the frame, and the body starts at offset so those code bytes are not
        // written twice.
        writeLittleEndian(offset == 0 ? xbusCode : msg.getLittleEndianValue());
        if (size > 0) {
            msg.writeRange(output, offset, size);
        }
        output.flush();
    }

}
