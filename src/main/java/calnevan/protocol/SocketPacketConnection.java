package calnevan.protocol;

import app.net.transport.MessageStreamServer;
import app.net.transport.StreamConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketPacketConnection extends StreamConnection<CalnevanMessage> {

    /**
     * Instantiates a new socket packet connection.
     * 
     * @param callback
     *            the callback
     * @param socket
     *            the socket
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public SocketPacketConnection(MessageStreamServer<CalnevanMessage> callback, Socket socket) throws IOException {
        super(callback, socket);
    }

    @Override
    protected MessageReader createReader(InputStream input) {
        // The read side is buffered in 1024-byte blocks.
        return new StreamMessageReader(new BufferedInputStream(input, 1024));
    }

    @Override
    protected DivergingBase createWriter(OutputStream output) {
        // The writer flushes after every packet, so the 1024-byte buffer never holds a packet
        // back.
        return new StreamPacketWriter(new BufferedOutputStream(output, 1024));
    }

    @Override
    public void send(CalnevanMessage msg) {
        // Every outgoing message is sent as returned by withSequence(0), so it always leaves with
        // sequence 0.
        super.send(msg.withSequence(0));
    }
}
