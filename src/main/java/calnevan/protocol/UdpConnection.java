/*
 * Holds the state of one UDP client peer. Each datagram starts with a 16-bit session id and a
 * 16-bit sequence number, low byte first, followed by length-prefixed messages. A datagram with id
 * 0 and sequence 0 that holds a single SYS_GET_MAGIC message opens a new session. Later datagrams
 * must carry that session id and are handed with their sequence to the reorder window. send()
 * writes the same header using the current session and an outgoing counter.
 */
package calnevan.protocol;

import app.collect.immutable.ArrayBuilder;
import app.net.transport.BroadcastPeer;
import app.net.transport.RemotePeer;
import app.net.transport.ReorderBuffer;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * State and message processing of a single connected client peer.
 * 
 * @see UdpReceiver
 */
public final class UdpConnection extends BroadcastPeer<CalnevanMessage> {
	/**
	 * Set by the receive path and read by send(). While it is still 0, the only datagram accepted
	 * is the id-0, sequence-0 handshake.
	 */
	private volatile int session;
	private final ReorderBuffer<CalnevanMessage> window;
	private final AtomicInteger sequence;
	private final ArrayBuilder<CalnevanMessage> messages;

	public UdpConnection(UdpReceiver server, InetAddress remote, int port) {
		super(server, remote, port, 512);
		this.window = new ReorderBuffer<>(65536, 4, this);
		this.sequence = new AtomicInteger();
		this.messages = ArrayBuilder.create();
	}

	@Override
	public void onClosed() {
		messages.clear();
		window.reset();
	}

	@Override
	public boolean handle(byte[] buffer, int end) {
		if (end < 8) {
			return false;
		}

		// Bytes 0 and 1 hold the session id, low byte first: 0x05 0x01 gives 261.
		int id = (buffer[1] & 0xff);
		id <<= 8;
		id |= (buffer[0] & 0xff);

		int seq = buffer[3] & 0xff;
		seq <<= 8;
		seq |= (buffer[2] & 0xff);

		if (id == 0 && seq != 0) {
			// Wrong id to accept sent data
			return false;
		}

		if (id != session) {
			if (RemotePeer.logger.isLoggable(Level.CONFIG)) {
				RemotePeer.logger.config("Wrong session nr=" + id);
			}
			return false;
		}

		messages.clear();
		int pos = 4;
		int size;
		while (pos < end) {
			size = buffer[pos++] & 0xff;
			if (size > 0x7f) {
				// A long-length marker in the last byte means the datagram is truncated.
				if (pos >= end) {
					return false;
				}
				size &= 0x7f;
				size <<= 7;
				size |= (buffer[pos++] & 0x7f);
			}
			// One message overrunning the datagram rejects the whole datagram, including messages
			// already parsed.
			if (size > end - pos) {
				return false;
			}
			CalnevanMessage msg = CalnevanMessage.fromBytes(buffer, pos, size);
			messages.add(msg);
			pos += size;
		}

		int messageCount = messages.size();
		if (messageCount == 0) {
			RemotePeer.logger.config("Datagram with no messages");
			return false;
		}

		if (RemotePeer.logger.isLoggable(Level.FINER)) {
			RemotePeer.logger.finer("Seq=" + seq);
		}
		if (id == 0 && seq == 0) {
			if (messageCount != 1) {
				return false;
			}
			CalnevanMessage msg = messages.first();
			if (msg.getType() != MessageType.SYS_GET_MAGIC) {
				// Sending without session only allowed with magic
				return false;
			}
			// Session ids come from a counter kept modulo 1023, plus 1, so 0 is never issued. A
			// counter value of 1023 gives session 1.
			session = 1 + getCounter().getAndIncrement() % 1023;
			// The incoming window restarts at 1 and the outgoing sequence at 0 for the new
			// session.
			window.resetTo(1);
			sequence.set(0);
			accept(msg);
			if (RemotePeer.logger.isLoggable(Level.CONFIG)) {
				RemotePeer.logger.config("New CalneVan receiver client with session " + session);
			}
			return true;
		} else {
			// Process multiple messages, may be out of order
			window.offer(seq, messages.build());
			return true;
		}
	}

	@Override
	public void send(CalnevanMessage message) {
		int length = message.getSize();
		int id = session;
		int seq = sequence.getAndIncrement();

		byte[] buffer = getData();
		buffer[0] = (byte) (id & 0xff);
		buffer[1] = (byte) (id >> 8);
		buffer[2] = (byte) (seq & 0xff);
		// Only the low 16 bits of the sequence are written, so it wraps after 65535.
		buffer[3] = (byte) (seq >> 8);

		int offset;
		// Lengths above 127 take two bytes: 300 becomes 0x82 0x2C.
		if (length > 0x7f) {
			buffer[4] = (byte) ((length >> 7) | 0x80);
			buffer[5] = (byte) (length & 0x7f);
			offset = 6;
		} else {
			buffer[4] = (byte) length;
			offset = 5;
		}
		message.copyTo(buffer, offset, length);
		buffer[message.getDataOffset() + offset - 2] = 0;
		// The datagram holds the header plus the message bytes.
		sendBuffer(offset + length);
	}
}
