package app.protocol.s5;

/**
 * The mode in the low two bits of a frame's command byte: a request for data, a command, an event
 * and the acknowledgement of a request or command.
 */
enum Operation {
	REQ, CMD, EVT, ACK;

	static Operation fromMode(int mode) {
		return values()[mode & 0x3];
	}

	int getMode() {
		return ordinal();
	}

	/** A request or command sent by a node. */
	boolean isRequest() {
		return this == REQ || this == CMD;
	}

	/** An answer or an event reported by a node. */
	boolean isReply() {
		return this == ACK || this == EVT;
	}
}
