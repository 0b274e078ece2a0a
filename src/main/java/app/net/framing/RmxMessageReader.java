/*
 * Turns the byte stream into RMX messages. It scans for the start byte, reads the length byte and
 * the rest of the frame into one reused buffer, and copies out only the body. A malformed or
 * incomplete frame yields null rather than an exception.
 */
package app.net.framing;

import app.io.PrefetchInputStream;
import app.station.Checksums;
import app.station.StreamReader;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Read messages from an RMX channel, optionally verifying the checksum. */
public final class RmxMessageReader extends StreamReader<RmxMessage>
{
	private static final Logger logger = Logger.getLogger(RmxMessageReader.class.getName());

	// __________________________________________________________________________

	private final int startByte;
	private final boolean checksumEnabled;
	private final byte[] buffer;

	public RmxMessageReader(PrefetchInputStream stream, int port, boolean checksum)
	{
		super(stream);
		startByte = port;
		checksumEnabled = checksum;
		buffer = new byte[256];
	}

	// __________________________________________________________________________
	// +------------+-----------------+------------------------+
	// |  Start     |    Length       |         Data           |
	// +------------+-----------------+------------------------+

	@Override
	public RmxMessage read() throws IOException
	{
		int b;
		// Bytes before the start byte are skipped. The scan gives up with null only once no more
		// input is available.
		while((b = readByte()) != startByte)
		{
			if(available() == 0) return null;
		}

		final int total = readByte();
		// The length counts the whole frame, start and length bytes included. The smallest frame
		// is therefore the two header bytes, plus a checksum byte when checksums are on.
		if(total < (checksumEnabled ? 3 : 2) || total > buffer.length)
		{
			logger.warning("Invalid message length: " + total);
			return null;
		}

		buffer[0] = (byte) b;
		buffer[1] = (byte) total;

		// Read data and checksum
		int dataLen = total - 2, len;
		len = 2 + readFully(buffer, 2, dataLen);

		if(len != total)
		{
			logger.warning("No complete message read");
			return null;
		}

		if(!checksumEnabled) return RmxMessage.copyRange(buffer, 2, dataLen);

		// The XOR over the whole frame, checksum byte included, must be zero.
		byte checksum = Checksums.xor(buffer, 0, len);
		if(checksum != 0)
		{
			if(logger.isLoggable(Level.WARNING))
			{
				logger.warning(ByteCodec.binaryString(checksum, 0x08, "Checksum not correct: "));
				if(logger.isLoggable(Level.FINE))
				{
					logger.fine(ByteCodec.hexStringJoined(buffer, 0, len, "Wrong message: ", " "));
				}
			}
			return null;
		}
		// Example: a checksummed frame of length 5 holds three data bytes, the last being the
		// checksum, giving a 2-byte message; without a checksum the same frame gives 3 bytes.
		return RmxMessage.copyRange(buffer, 2, dataLen - 1);
	}
}
