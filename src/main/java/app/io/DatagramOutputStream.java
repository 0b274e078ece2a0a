package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Creates a datagram stream that stores locally written bytes in a buffer.
 *
 * On {@code flush} the client transmits the actual bytes. Timeouts and 
 * retransmissions are not implemented. The buffer will grow if more bytes
 * are written than the specified buffer size. 
 * It is the caller's responsibility to ensure that the 
 * remote party reads the buffer at proper intervals, and to split full
 * packets accordingly.
 */
public final class DatagramOutputStream extends OutputStream {

	private final DatagramSocket socket;
	private final DatagramPacket packet; // OUT
	private byte[] buffer; // OUT
	private int count; // Output length

	/** 
	 * Configures a new instance.
	 *
	 * @param bufferSize Send buffer size in bytes
	 */
	public DatagramOutputStream(DatagramSocket socket,
			InetAddress address, int port, int bufferSize) {
		this.socket = socket;
		buffer = new byte[bufferSize];
		// The packet starts out on this buffer; flush points it at the current one.
		packet = new DatagramPacket(buffer, bufferSize, address, port);
	}

	/** Grows the output buffer if needed. */
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > buffer.length) {
			int newCap = buffer.length;
			// Doubles until the request fits: 512 bytes needing 1300 grows to 1024, then 2048.
			do {
				newCap <<= 1;
			} while (minCapacity > newCap);
			// With nothing buffered there is nothing to copy.
			if (count == 0) {
				buffer = new byte[newCap];
				return;
			}
			byte[] b = new byte[newCap];
			System.arraycopy(buffer, 0, b, 0, count);
			buffer = b;
		}
	}

	/** Ensures the socket is open on write operations. */
	private void checkOpen() throws EOFException {
		if (socket.isClosed()) {
			throw new EOFException("Datagram socket closed");
		}
	}

	@Override
	public final void close() {
		socket.close();
	}

	@Override
	public final void flush() throws IOException {
		checkOpen();
		// Re-pointed each time because ensureCapacity may have replaced the buffer.
		packet.setData(buffer, 0, count);
		socket.send(packet);
		// Reset only after send returns, so a failed send keeps the bytes.
		count = 0; // Reset buffer
	}

	@Override
	public final void write(int b) throws EOFException {
		checkOpen();
		ensureCapacity(count + 1);
		buffer[count++] = (byte) b;
	}

	@Override
	public final void write(byte[] buffer, int offset, int len) throws EOFException {
		checkOpen();
		ensureCapacity(count + len);
		// The parameter shadows the field; this.buffer is the destination.
		System.arraycopy(buffer, offset, this.buffer, count, len);
		count += len;
	}
}
