package app.control.feedback;

import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SX bus. Controller peer.
 */
public final class BrarevanBus extends NamedStream {

	private static final Logger LOG = Logger.getLogger(BrarevanBus.class.getName());
	
	/**
	 * Channel numbers at even positions, each followed by 00h, closed by a 7Fh trailer.
	 */
	private final byte[] channelTable;

	/**
	 * Create instance.
	 * @param channel I/O link to the SX bus
	 * @param ui error handler
	 * @param channelCount number of channels to read
	 */
	public BrarevanBus(DuplexStream channel, ErrorHandler ui, int channelCount) {
		super("Brarevan", channel, ui);
		int length = channelCount + 1;
		// Two bytes per channel plus one trailer pair, e.g. 104 channels give 210 bytes. Odd
		// positions stay 0 from array creation.
		channelTable = new byte[length << 1];
		for (int i=0; i<channelCount; i++) {
			channelTable[i << 1] = (byte) i;
		}
		// 7Fh trailer
		channelTable[channelCount << 1] = (byte) 0x7F;
	}
	
	/**
	 * Return channel number associated with position in read buffer.
	 * @param index position in read buffer
	 * @return unsigned channel number
	 */
	public int getChannelValue(int index) {
		// Read buffer position n corresponds to table position 2n.
		return channelTable[index << 1] & 0xFF;
	}

	/**
	 * Read state from bus.
	 * @param bitPort channel number without command bit
	 * @return unsigned state code
	 * @throws IOException if the bus could not be read
	 */
	public synchronized int readChannel(int bitPort) throws IOException {
		// Bit 7 is cleared for a read, while writeChannel sets it.
		output.write(bitPort & 0x7F);
		output.write(0);
		output.flush();
		int b = input.read();
		if (b == -1) {
			throw new EOFException("Input stream closed");
		}
		return b;
	}

	/**
	 * Load selected data from bus into cache and collect value.
	 * @param eventBuffer message to write and buffer for reading
	 * @return unsigned number of data items in buffer 
	 * @throws IOException if the bus could not be read
	 */
	public synchronized int exchangeData(byte[] eventBuffer) throws IOException {
		// This count includes the trailer pair, so 104 channels expect 105 reply bytes.
		int sourceChannels = channelTable.length >> 1;
		int targetChannels = eventBuffer.length;
		output.write(channelTable);
		output.flush();
		int channels = Math.min(sourceChannels, targetChannels);
		int offset = 0;
		// A read may return fewer bytes than asked, so reading repeats until every expected byte
		// has arrived.
		while (channels > 0) {
			int len = input.read(eventBuffer, offset, channels);
			if (len == -1) {
				throw new EOFException("Input stream closed");
			}
			offset += len;
			channels -= len;
		}
		if (sourceChannels > targetChannels) {
			// Reply bytes that do not fit the buffer are dropped so later reads stay aligned.
			// skip may skip only what has arrived, so it repeats until all are dropped.
			for (long skip = sourceChannels - targetChannels; skip > 0; ) {
				long skipped = input.skip(skip);
				if (skipped <= 0) {
					throw new EOFException("Input stream closed");
				}
				skip -= skipped;
			}
		}
		// Leftover input is discarded so the next exchange starts with a fresh reply.
		int extras = input.available();
		if (extras > 0) {
			input.skip(extras);
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine(extras + " extra byte(s) skipped in bus reading.");
			}
		}
		// Equals the smaller of the table's channel count and the buffer length.
		return offset;
	}

	/**
	 * Write SX command to the controller
	 * @param bitPort command bit with channel number
	 * @param data 8 bits of data
	 * @throws IOException if communication error occurs
	 */
	public synchronized void writeChannel(int bitPort, int data)
			throws IOException {
		// Bit 7 marks the byte as a write command.
		output.write(bitPort | 0x80);
		output.write(data);
		output.flush();
	}

}
