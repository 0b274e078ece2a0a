/*
 * Parsed reply or event holding the message type, the start-line text, the end-line status and the
 * body lines as property pairs. Iteration and forEach walk the body lines in order. toString
 * rebuilds an angle-bracket form that ends with an END line showing the status code and text.
 */
package app.decoder.convert;

import app.collect.immutable.ImmutableList;
import app.pairs.IndexedPairs;
import app.station.CommandResult;
import app.station.MessageType;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * ESU text protocol.
 */
public final class Response implements Iterable<IndexedPairs> {
	private final MessageType type;
	private final String text;
	private final CommandResult status;
	private final ImmutableList<IndexedPairs> lines;

	public Response(MessageType type, String text, CommandResult status, ImmutableList<IndexedPairs> lines) {
		this.type = type;
		this.text = text;
		this.status = status;
		this.lines = lines;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || Response.class != other.getClass()) {
			return false;
		}
		Response c = (Response) other;
		// All four fields take part in equality, with the body lines compared element by element.
		return type == c.type && text.equals(c.text) && status.equals(c.status) && lines.contentEquals(c.lines);
	}

	public String getText() {
		return text;
	}

	@Override
	public void forEach(Consumer<? super IndexedPairs> action) {
		lines.forEach(action);
	}

	public CommandResult getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		// Only the text is hashed, which still agrees with equals because equal responses always
		// have equal text.
		return text.hashCode();
	}

	public MessageType getType() {
		return type;
	}

	@Override
	public Iterator<IndexedPairs> iterator() {
		return lines.iterator();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('<');
		// The type is printed by its enum name, so a message read with an unrecognised prefix
		// prints as "<UNKNOWN text>".
		builder.append(type.name()).append(' ').append(text).append('>');
		for (IndexedPairs pair : lines) {
			builder.append('\n');
			pair.appendTo(builder);
		}
		// The closing line shows the status code followed by its text in parentheses.
		builder.append("\n<END ");
		builder.append(status.getCode());
		builder.append(" (").append(status.getText()).append(")>");
		return builder.toString();
	}
}
