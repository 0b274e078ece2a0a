/*
 * Serves one accepted socket for serial CalneVan. Incoming bytes go through a SerialMessageReader
 * and outgoing packets through a MessageWriter, each over a 1024-byte buffered stream.
 */
package calnevan.protocol;

import app.net.transport.MessageStreamServer;
import app.net.transport.StreamConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handle an open connection to a remote client for serial CalneVan.
 */
public final class SerialConnection extends StreamConnection<CalnevanMessage> {

	public SerialConnection(MessageStreamServer<CalnevanMessage> receiver, Socket socket) throws IOException {
		super(receiver, socket);
	}

	@Override
	protected MessageReader createReader(InputStream in) {
		return new SerialMessageReader(new BufferedInputStream(in, 1024));
	}

	@Override
	protected DivergingBase createWriter(OutputStream out) {
		return new MessageWriter(new BufferedOutputStream(out, 1024));
	}

	@Override
	public void send(CalnevanMessage packet) {
		// Every outgoing message is forced to sequence 0 before it reaches the base connection.
		super.send(packet.withSequence(0));
	}
}
