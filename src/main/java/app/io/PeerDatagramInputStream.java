/*
 * Datagram prefetch stream that keeps only packets whose source address equals the given peer;
 * others are logged at INFO and dropped, so that receive appends nothing.
 */
package app.io;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prefetch stream for receiving datagrams from a peer.
 */
public final class PeerDatagramInputStream extends AbstractDatagramInputStream<DatagramSocket> {

	private static final Logger LOG3 = Logger.getLogger(PeerDatagramInputStream.class.getName());

	private final InetAddress peerAddress;

	public PeerDatagramInputStream(DatagramSocket socket, InetAddress peer,
								   int capacity, int bufferSize, PacketFraming framing) {
		super(socket, capacity, bufferSize, framing, "Datagram input stream");
		// Only packets from this peer are accepted
		peerAddress = peer;
	}

	@Override
	protected boolean isFromPeer(InetAddress address) {
		// Only the address is compared, so packets from any port on the peer host are accepted.
		if (address.equals(peerAddress)) {
			return true;
		}
		if (LOG3.isLoggable(Level.INFO)) {
			LOG3.info("Packet received from other address: " + address);
		}
		return false;
	}
}
