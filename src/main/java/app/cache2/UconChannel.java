package app.cache2;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Request/reply channel of the µCon modules. */
public final class UconChannel extends AbstractReadDevice<Packet> {
	private static final Logger LOG = Logger.getLogger(UconChannel.class.getName());
	
	private final PacketReader packetReader;
	/**
	 * This is the per-read wait in milliseconds. The total wait per request is four times it.
	 */
	private final int          timeout2; 

	public UconChannel(DuplexStream stream, ErrorHandler observer,
	                   PacketListener<Packet> callback, int pingInterval) {
		super("µCON", stream, observer, callback);

		this.packetReader = new PacketReader(stream.getInput());
		this.timeout2     = pingInterval;
	}

	@Override
	public final synchronized Packet readMessage() throws IOException {
		return packetReader.read();
	}
	
	/**
	 * Sends the command and reads packets until the response is delivered or the
	 * total timeout expires. A missing packet or a NACK makes the command be sent again.<p>
	 * 
	 * An intermediate event is reported to the event callback,
	 * and the subsequent read attempt is made, keeping track of how much time
	 * elapsed.
	 * 
	 * @param command  command to send
	 * @return response packet, or {@code null} if the total timeout expired
	 * @throws IOException if the input output fails
	 */
	public synchronized final Packet sendAndWait(Packet command) throws IOException {
		writeMessage(command);
		long timeoutRelative = timeout2;
		// For example, 250 gives reads of up to 250 ms within a 1000 ms total.
		long timeoutLimit    = timeout2 << 2;
		long timeoutEnd      = timeoutLimit + System.currentTimeMillis();
		
		for (;;) {
			long now = System.currentTimeMillis();
			// Each read waits at most the per-read time measured from now.
			Packet reply = readWithTimeout(now + timeoutRelative);
			
			// A resend starts no new deadline; every retry counts against the same total.
			if (reply == null || reply.getOpcode() == Opcode.NACK) {
				long actualTimeout = System.currentTimeMillis();
				if (actualTimeout >= timeoutEnd) {
					LOG.warning("Total timeout (null or nack) on request " + command);
					return null;
				}
				writeMessage(command);  // send again
				continue;
			}
			
			if (reply.isResponseTo(command)) {
				return reply;
			}
			
			// The device sent an event while waiting for the response
			enqueue(reply);
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Intermediate event before response " + reply);
			}
			
			long eventTime = System.currentTimeMillis();
			if (eventTime >= timeoutEnd) {
				LOG.warning("Total timeout (event) for request " + command);
				return null;
			}
		}
	}
}
