package calnevan.protocol;

import app.archive.LogLevels;
import app.collect.immutable.ChecksumTable;
import app.packet.Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes messages in binary format as specified for remote connections based on streams.
 */
public final class MessageWriter implements DivergingBase {
	private static final Logger logger = Logger.getLogger(MessageWriter.class.getName());
	private static final Level logLevel = LogLevels.parseLevel("calnevan.writer.logger", Level.FINEST);

	private final OutputStream out;

	public MessageWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Add byte with possible escape mechanism
	 * 
	 * @param b the byte to add
	 * @throws IOException in case of an IO error of the stream
	 */
	private void writeByte(int b) throws IOException {
		// Delimiter (254) and escape (253) are escaped and stored xor 0x20
		if (b != 254 && b != 253) {
			out.write(b);
		} else {
			out.write(253);
			out.write(b ^ 0x20);
		}
	}

	private int writeMessage(Packet packet, int checksum) throws IOException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Write " + packet);
		}
		byte calculatedCheckSum;
		int size = packet.getSize();
		if (size < 128) {
			// One size byte, from 0 to 127
			writeByte(size);
			calculatedCheckSum = ProtocolConstants.VERSION.substitute(checksum ^ size);
		} else {
			// long or two length values, first byte marked as long
			int highByte = 0x80 | ((size >> 7) & 0x7f);
			int lowByte = (size & 0x7f);
			writeByte(highByte);
			writeByte(lowByte);
			ChecksumTable table = ProtocolConstants.VERSION;
			calculatedCheckSum = table.substitute(table.substitute(checksum ^ highByte) ^ lowByte);
		}

		for (int i = 0; i < size; i++) {
			int b = packet.unsignedByte(i);
			writeByte(b);
			calculatedCheckSum = ProtocolConstants.VERSION.substitute(calculatedCheckSum ^ b);
		}
		return (calculatedCheckSum & 0xff);
	}

	@Override
	public synchronized void write(Packet packet) throws IOException {
		int checksum = ProtocolConstants.VERSION.getSeed();
		out.write(254);
		checksum = writeMessage(packet, checksum);
		writeByte(checksum);
		out.write(254);
		out.flush();
	}

	/**
	 * Append message delimiter to stream. This is used to terminate a not complete message correctly to the remote
	 * stream endpoint.
	 * 
	 * @throws IOException in case of an IO error of the stream
	 */
	public synchronized void writeDelimiter() throws IOException {
		out.write(254);
	}

	/**
	 * Write multiple packets in one buffer at the same time
	 * 
	 * @param packets the packets to write
	 * @throws IOException in case of an IO error of the stream
	 */
	public synchronized void writeAll(Packet... packets) throws IOException {
		int checksum = ProtocolConstants.VERSION.getSeed();
		out.write(254);
		for (Packet packet : packets) {
			checksum = writeMessage(packet, checksum);
		}
		writeByte(checksum);
		out.write(254);
		out.flush();
	}
}
