/*
 * Feeds a prefetch stream from a datagram socket: the reader thread calls fillBuffer, which
 * receives one packet behind the framing header, drops packets that isFromPeer rejects, and lets
 * the framing set how many bytes get appended.
 */
package app.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class AbstractDatagramInputStream<S extends DatagramSocket>
		extends PrefetchInputStream {

	private final S socket;
	private final PacketFraming framing;
	private final DatagramPacket packet;

	protected AbstractDatagramInputStream(S socket,
			int capacity, int bufferSize, PacketFraming framing, String name) {
		super(capacity, bufferSize, name);
		this.socket = socket;
		this.framing = framing;
		// Reusable packet; its data array is replaced on every receive
		packet = new DatagramPacket(new byte[8], 8);
	}

	@Override
	public final void close() throws IOException {
		super.close();
		closeSocket(socket);
	}

	protected abstract boolean isFromPeer(InetAddress address);

	@Override
	protected final int fillBuffer(byte[] buffer) throws IOException {
		// Framing header handling
		int hdr = framing.headerSize();
		// The payload starts after the header, so LENGTH framing can write its two length bytes in
		// front; a 5-byte packet yields 7 buffered bytes.
		packet.setData(buffer, hdr, buffer.length - hdr);
		socket.receive(packet);
		final int n;
		if (isFromPeer(packet.getAddress())) {
			n = packet.getLength();
		} else {
			// Returning 0 appends nothing, and the reader loop keeps receiving.
			return 0;
		}
		return framing.frame(buffer, n);
	}

	protected void closeSocket(S socket) {
		socket.close();
	}
}
