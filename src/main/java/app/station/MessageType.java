/*
 * Classifies messages. isReply is true only for REPLY.
 */
package app.station;

public enum MessageType {
	UNKNOWN,
	REQUEST,
	REPLY,
	EVENT;

	public boolean isReply() {
		return this == REPLY;
	}
}
