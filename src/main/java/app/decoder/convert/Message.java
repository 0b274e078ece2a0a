/*
 * Packet holding either an outgoing command, encoded as UTF-8 bytes of its text form, or a parsed
 * reply with no bytes. Each factory sets one of request and reply and leaves the other null.
 * getText, getType and toString check the reply first and fall back to the encoded bytes.
 */
package app.decoder.convert;

import app.packet.Packet;
import app.station.MessageType;
import app.text.TextEncoding;

/**
 * ESU text protocol.
 */
public final class Message extends Packet {
	public static final TextEncoding CHARSET = TextEncoding.UTF8;
	private static final byte[] EMPTY_BYTES = new byte[0];

	private final Response reply;
	private final Command request;

	private Message(byte[] bytes, Command request, Response reply) {
		super(bytes);
		this.request = request;
		this.reply = reply;
	}

	public static Message fromReply(Response reply) {
		// Replies carry no raw bytes, so their size is zero and their text comes from the Response
		// instead.
		return new Message(EMPTY_BYTES, null, reply);
	}

	public static Message fromRequest(Command request) {
		String s = request.toString();
		byte[] allBytes = CHARSET.encode(s);
		return new Message(allBytes, request, null);
	}

	public String getText() {
		Response reply = this.reply;
		if (reply != null) {
			return reply.getText();
		}
		// For a request this decodes the whole byte buffer, giving back the Command.toString text
		// that fromRequest encoded.
		return decodeString(0, getSize(), CHARSET);
	}

	public Response getReply() {
		return reply;
	}

	public Command getRequest() {
		return request;
	}

	public MessageType getType() {
		if (reply != null) {
			return reply.getType();
		}
		// A message with neither a reply nor a request reports UNKNOWN.
		return request != null ? MessageType.REQUEST : MessageType.UNKNOWN;
	}

	@Override
	public String toString() {
		if (reply != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("Received:\n");
			builder.append(reply);
			return builder.toString();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("Send: ");
			 String s = decodeString(0, getSize(), CHARSET);
			builder.append(s);
			return builder.toString();
		}
	}
}
