/*
 * Reads line-framed messages from the input stream. Each message is a start line in angle
 * brackets, zero or more body lines, then an end line that TypeMappings.parseEndMessage
 * recognises. Each read returns one Message built from a Response, and lines that do not open a
 * message are logged and skipped. The lines deque is reused across calls as scratch space for body
 * lines. Running out of input at any stage raises EOFException.
 */
package app.decoder.convert;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.io.PrefetchInputStream;
import app.pairs.IndexedPairs;
import app.station.CommandResult;
import app.station.LineBuffer;
import app.station.MessageType;

import java.io.EOFException;
import java.util.logging.Logger;

public final class MessageReader extends LineBuffer<Message> {
	private static final Logger LOG = Logger.getLogger(MessageReader.class.getName());

	private final ListDeque<String> lines;

	public MessageReader(PrefetchInputStream in) {
		super(in, Message.CHARSET, 256);
		lines = ListDeque.empty();
	}

	@Override
	public Message read() throws EOFException {
		String line = readLine();
		if (line == null) {
			throw new EOFException("Cannot read new line");
		}
		for (;;) {
			if (line.startsWith("<") && line.endsWith(">")) {
				final int s = 1, e = line.length() - 1;
				final MessageType type;
				int textStart;
				// The prefix is checked at offset 1, just after '<'. For "<REPLY get(1,state)>"
				// the type is REPLY and the text runs from index 7 up to the final '>', giving
				// "get(1,state)".
				if (line.startsWith("REPLY ", s)) {
					type = MessageType.REPLY;
					textStart = s + 6;
				} else if (line.startsWith("EVENT ", s)) {
					type = MessageType.EVENT;
					textStart = s + 6;
				} else {
					// Any other prefix keeps the whole inner text, so "<foo>" gives type UNKNOWN
					// and text "foo".
					type = MessageType.UNKNOWN;
					textStart = s;
				}
				String text = line.substring(textStart, e);
				CommandResult res = null;
				// The deque is a field shared across reads, so lines left from the previous
				// message must be cleared first.
				lines.clear();
				line = readLine();
				if (line == null) {
					throw new EOFException("Cannot read lines within a message");
				}
				// collect body lines until the end line
				do {
					// A non-null result marks the end line, which ends the loop and is not stored
					// as a body line.
					res = TypeMappings.parseEndMessage(line);
					if (res != null) {
						break;
					}
					lines.add(line);
					line = readLine();
					if (line == null) {
						throw new EOFException("Cannot read lines within a message");
					}
				} while (true);
				// Body lines are parsed into property pairs only after the end line has been seen.
				ImmutableList<IndexedPairs> nested = ImmutableList.mapCollectionNonNull(lines,
						TypeMappings::parseProperties);
				final Response reply = new Response(type, text, res, nested);
				return Message.fromReply(reply);
			}
			// Lines outside a message are skipped one at a time until a start line appears or
			// input ends.
			LOG.warning("Not a start of a message");
			line = readLine();
			if (line == null) {
				break;
			}
		}
		throw new EOFException("Cannot read new lines for start of new message");
	}

}
