/*
 * Device that writes command messages and reads reply messages over a duplex stream through a
 * MessageReader. sendAndAwaitReply writes a message and then reads until a reply whose text equals
 * the sent command text arrives, passing every other message to enqueue. Reads and writes are
 * synchronized on the client, so a send-and-wait cycle is not interleaved with another one.
 */
package app.decoder.convert;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.EOFException;
import java.io.IOException;

public final class ReplyClient extends AbstractReadDevice<Message> {
	private final MessageReader reader;

	public ReplyClient(DuplexStream stream, ErrorHandler errorHandler, PacketListener<Message> listener) {
		super("ESU", stream, errorHandler, listener);
		reader = new MessageReader(stream.getInput());
	}

	private boolean matchesReply(String command, Message message) {
		// Both the reply type and identical text are required: sending "get(1,state)" matches an
		// incoming "<REPLY get(1,state)>" but not an EVENT with the same text.
		return message.getType().isReply() && message.getText().equals(command);
	}

	protected final synchronized void writeMessage(Message message) throws IOException {
		writeMessageAndFlag(message, 10);
	}

	@Override
	protected final boolean hasData(Message message) {
		// Only messages carrying a parsed reply count as data; sent requests do not.
		return message != null && message.getReply() != null;
	}

	/**
	 * Read next message
	 * 
	 * @return message read
	 * @throws EOFException on read error
	 */
	@Override
	protected final synchronized Message readMessage() throws EOFException {
		return reader.read();
	}

	/**
	 * Write message and wait for the matching reply
	 * 
	 * @param message message to send
	 * @return answer
	 * @throws IOException on i/o error
	 */
	protected final synchronized Message sendAndAwaitReply(Message message) throws IOException {
		writeMessage(message);
		// The deadline is absolute, one second after the write, and shared by every read in the
		// loop, so unrelated messages use up the same time budget.
		long timeout = System.currentTimeMillis() + 1000;
		final String command = message.getText();
		Message reply = readWithTimeout(timeout);
		while (reply != null) {
			if (matchesReply(command, reply)) {
				break;
			}
			// Messages that are not the awaited reply are handed on rather than dropped.
			enqueue(reply);
			reply = readWithTimeout(timeout);
		}
		// A null read ends the wait and is reported as EOFException, since no matching reply
		// arrived.
		if (reply == null) {
			throw new EOFException("No reply received");
		}
		return reply;
	}
}
