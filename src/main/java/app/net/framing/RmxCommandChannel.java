/*
 * Frames RMX messages over a duplex stream and pairs each request with its reply. A send writes
 * the request, then reads until a message arrives that isIntermediate does not class as an
 * unsolicited event, or until the deadline passes. Events met on the way go to enqueue. Reader and
 * writer share the start byte and checksum mode that the constructor fixes.
 */
package app.net.framing;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import calnevan.vendor.DccPacket;

import java.io.IOException;
import java.util.logging.Logger;

public final class RmxCommandChannel extends AbstractReadDevice<RmxMessage>
{
	private static final Logger logger = Logger.getLogger(RmxCommandChannel.class.getName());

	private final RmxMessageReader reader;
	private final PacketWriter writer;

	public RmxCommandChannel(DuplexStream duplex,
		ErrorHandler       handler,
		PacketListener<RmxMessage>  listener, boolean plainProtocol)
	{
		super("RMX", duplex, handler, listener);
		// The plain protocol uses start byte 0x7c without a checksum; otherwise 0x7d is used with
		// a checksum, and reader and writer get the same pair.
		int port = plainProtocol ? 0x7c : 0x7d;
		boolean checksum = !plainProtocol;
		reader = new RmxMessageReader(duplex.getInput(), port, checksum);
		writer = new PacketWriter(duplex.getOutput(), port, checksum);
	}

	// __________________________________________________________________________

	private boolean isIntermediate(RmxMessage sent, RmxMessage received)
	{
		// Null never counts as an event. Loco speed, functions and database messages are events
		// unless they echo the request opcode. READ and MULTIPLEX_CHANNEL must also repeat the
		// leading 16-bit value, and STATUS answers a STATUS or CONTROL request. Any other opcode,
		// ACK and NACK included, ends the wait.
		if(received == null) return false;

		RmxOpcode sOpc = sent.getOpcode();
		RmxOpcode rOpc = received.getOpcode();

		switch(rOpc)
		{
			case LOC_SPEED:
			case LOC_FUNCTIONS:
			case LOC_DATABASE:
				return sOpc != rOpc;

				// Check Read, Multiplex against original address
			case READ:
			case MULTIPLEX_CHANNEL:
				return sOpc != rOpc || received.getInt(0) != sent.getInt(0);

				// Check against opcode only
			case STATUS:
				return sOpc != rOpc && sOpc != RmxOpcode.CONTROL;

			default:
				break;
		}
		return false;
	}

	/**
	 * Great care should be taken when using this function to allow an incoming
	 * response that matches the request and other intermediate messages, but not any
	 * other.
	 */
	public synchronized RmxMessage sendAndWait(RmxMessage request, int timeout) throws IOException
	{
		RmxMessage received;
		writeMessage(request);

		// A timeout of 0 means 1000 ms. The deadline is fixed here, so the retry below does not
		// extend it.
		if(timeout == 0) timeout = 1000;
		long endTime = System.currentTimeMillis() + timeout;
		while((received = readWithTimeout(endTime)) != null)
		{
			RmxError error;
			switch(received.getOpcode())
			{
				case NACK:
					error = RmxError.fromCode(received.getArg(0));
					// A busy control channel makes the request wait 160 ms, queueing what arrives,
					// and then be written again and awaited within the same deadline. Any other
					// NACK is logged and returned as the reply.
					if(error == RmxError.CONTROL)
					{
						// Wait for the control channel to be free, collecting events in the meantime
						logger.config("Waiting on release of control channel");
						long wait = System.currentTimeMillis() + 160;
						while((received = readWithTimeout(wait)) != null) enqueue(received);
						writeMessage(request);
						continue;
					}
					logger.warning("Error: " + error + ", " + request);
					return received;
				default:
					if(!isIntermediate(request, received)) return received;
					enqueue(received);
					logger.fine("Intermediate event: " + received);
			}
		}
		logger.warning("Timeout on request: " + request);
		return null;
	}

	public final synchronized RmxMessage sendAndWaitReply(RmxMessage request, int timeout)
		throws IOException
	{
		if(timeout == 0) timeout = 1000;
		RmxMessage reply = sendAndWait(request, timeout);
		// Only an ACK starts a second wait, with a fresh deadline of the same length, for the
		// message after it. A NACK there is logged but still returned.
		if(reply == null || reply.getOpcode() != RmxOpcode.ACK) return reply;

		RmxMessage received;
		long endTime = System.currentTimeMillis() + timeout;
		while((received = readWithTimeout(endTime)) != null)
		{
			if(isIntermediate(request, received))
			{
				enqueue(received);
				logger.fine("Intermediate event: " + received);
			}
			else
			{
				if(received.getOpcode() == RmxOpcode.NACK)
				{
					RmxError error = RmxError.fromCode(received.getArg(0));
					logger.warning("Error: " + error + ", " + request);
				}
				return received;
			}
		}
		logger.warning("Timeout on request: " + request);
		return null;
	}

	public final boolean sendExpectAck(RmxMessage request) throws IOException
	{
		RmxMessage reply = send(request);
		return reply != null && reply.getOpcode() == RmxOpcode.ACK;
	}

	public synchronized boolean sendWithListener(RmxMessage request, ChannelFilter filter, int timeout) throws IOException
	{
		RmxMessage received;
		RmxMessage reply = send(request);
		// The result is false only when the first reply is missing or rejected by matchesAckOk;
		// after that it is true whether or not isAck ever matches.
		if(reply == null || !filter.matchesAckOk(reply)) return false;

		// Wait for master messages for locomotive database parameters
		// The timeout is restarted if an incoming loco database message has been read
		long endTime = System.currentTimeMillis() + timeout;

		reply = null;
		while((received = readWithTimeout(endTime)) != null)
		{
			if(filter.isAck(received))
			{
				reply = received;
				break;
			}

			// Each message accepted by matchesLocDatabase moves the deadline a full timeout ahead,
			// so the wait ends at the closing message or after timeout ms of silence. Messages
			// that are neither accepted nor intermediate are dropped.
			if(filter.matchesLocDatabase(received))
			{
				// Loco database entry received ! Wait for more
				endTime = System.currentTimeMillis() + timeout;
			}
			else if(isIntermediate(request, received))
			{
				enqueue(received);
				logger.fine("Intermediate event: " + received);
			}
		}

		if(reply != null) filter.matchesLocDatabase(reply);
		return true;
	}

	public final boolean sendDcc(DccPacket data, int port) throws IOException
	{
		return sendExpectAck(RmxMessage.ofDcc(data, port));
	}

	// __________________________________________________________________________

	protected final synchronized void writeMessage(RmxMessage message) throws IOException
	{
		writer.write(message);
	}

	@Override protected final synchronized RmxMessage readMessage() throws IOException
	{
		return reader.read();
	}

	public RmxMessage send(RmxMessage request) throws IOException
	{
		return sendAndWait(request, 0);
	}
}
