/*
 * Opens a TCP connection to the host and port in the settings' address, using the settings'
 * timeout, and wraps it in a DuplexStream sized from the settings. The socket field, guarded by
 * the object's lock, marks the connection as open until close clears it.
 */
package app.station;

import app.net.DatagramTarget;
import app.net.NamedHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

/** Creates connection to network. */
public final class SocketConnection extends NetworkConnection {

	private static final Logger LOG = Logger.getLogger(SocketConnection.class.getName());

	/** this connection */
	private Socket socket;

	@Override
	public final synchronized boolean isOpen() {
		return socket != null;
	}

	@Override
	public final DuplexStream open(final ConnectionSettings settings) throws IOException {
		DatagramTarget networkInfo = asNetworkInfo(settings.getAddress());
		NamedHost address = NamedHost.byName(networkInfo.getHost());
		// A null host lookup ends open before any connect attempt.
		if (address == null) {
			throw new IOException("No network address specified");
		}
		InetAddress inetAddress = address.resolve();
		Socket newConnection = null;
		int port = networkInfo.getPort();
		int timeout = settings.getTimeout();
		try {
			InetSocketAddress endpoint = new InetSocketAddress(inetAddress, port);
			newConnection = new Socket();
			newConnection.connect(endpoint, timeout);
		} catch (IOException ex) {
			throw new IOException("Could not reach network address '"
					+ address.getName() + "' on port " + port);
		}
		DuplexStream result = DuplexStream.ofSocket(newConnection,
				settings.getMaxPacketSize(), settings.getBufferSize());
		// The socket is recorded only after the stream exists, so isOpen stays false if wrapping
		// fails.
		synchronized (this) {
			socket = newConnection;
		}
		return result;
	}

	@Override
	public final void close() throws IOException {
		Socket s;
		// Clearing the field under the lock before closing makes a second close find null and do
		// nothing.
		synchronized (this) {
			s = socket;
			socket = null;
		}
		if (s != null) {
			s.close();
			LOG.fine("Socket closed");
		}
	}
}
