/*
 * Opens a UDP socket to a named host and wraps it in an output and input stream pair, while close
 * and isOpen share the socket field under the instance lock. open resolves the target, sizes
 * messages, binds the local port given by the target's flags, then stores the socket; close takes
 * and clears it.
 */
package app.station;

import app.io.DatagramOutputStream;
import app.io.PacketFraming;
import app.io.PeerDatagramInputStream;
import app.net.DatagramTarget;
import app.net.NamedHost;
import network.DiscoveredHost;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Provides interface access via UDP.
 */
public final class UdpConnector extends NetworkConnection {

	private static final Logger logger = Logger.getLogger(UdpConnector.class.getName());

	private DatagramSocket __socket;
	private final PacketFraming context;

	/**
	 * Constructor
	 * @param context the PacketFraming instance
	 */
	public UdpConnector(PacketFraming context) {
		this.context = context;
	}

	/**
	 * Closes the current socket
	 */
	@Override
	public final void close() {
		DatagramSocket sock;
		// Swapping the field to null under the lock lets only one caller get the socket; closing
		// happens outside the lock.
		synchronized (this) {
			sock = __socket;
			__socket = null;
		}
		if (sock != null) {
			sock.close();
			logger.fine("Datagram stream closed");
		}
	}

	/**
	 * Checks if a stream is currently open
	 * @return {@code true} if a socket exists
	 */
	@Override
	public final synchronized boolean isOpen() {
		DatagramSocket socket = __socket;
		return socket != null && !socket.isClosed();
	}

	@Override
	public final DuplexStream open(ConnectionSettings settings) throws IOException {
		final DatagramTarget remote = asNetworkInfo(settings.getAddress());
		final DiscoveredHost ni = NamedHost.byName(remote.getHost());
		if (ni == null) {
			throw new IOException("No network address specified");
		}
		final InetAddress address = ni.getAddress();
		final int targetPort = remote.getPort();
		final int sourcePort = remote.getFlags();
		int maxPacketLength = settings.getMaxPacketSize();
		// Messages are capped at the smaller size, e.g. packet 1500 and buffer 1024 give 1024,
		// while the input stream also gets the full packet size.
		final int maxMessageLength = Math.min(maxPacketLength, settings.getBufferSize());
		final DatagramSocket socket = new DatagramSocket(sourcePort);
		final DuplexStream newStreams = DuplexStream.ofStream(new DatagramOutputStream(socket, address, targetPort, maxMessageLength),
			new PeerDatagramInputStream(socket, address, maxPacketLength, maxMessageLength, context));
		// The socket is stored only after both streams are built, so isOpen stays false until
		// then.
		synchronized (this) {
			__socket = socket;
		}
		return newStreams;
	}
}
