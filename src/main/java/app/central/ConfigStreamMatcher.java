/*
 * Follows a config data stream. A 6- or 7-byte header sets the byte count and checksum, each
 * 8-byte frame lowers the count by 8, and an 8-byte frame stops the stream once 8 or fewer bytes
 * remain.
 */
package app.central;

public final class ConfigStreamMatcher implements CanMessageFilter {
	/**
	 * Bytes still expected, 0 until a header arrives.
	 */
	private int remaining;
	private short checksum;
	private int streamId;

	@Override
	public boolean isStop(CanMessage msg) {
		if (msg.getCommand() == CanCommand.CONFIG_STREAM) {
			int dataSize = msg.getSize2();
			// Example: a header of 20 leaves 12 and then 4 after the first two collected frames,
			// so the third frame stops the stream.
			if (dataSize == 8 && remaining <= dataSize) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCollected(CanMessage msg) {
		if (msg.getCommand() == CanCommand.CONFIG_STREAM) {
			int dataSize = msg.getSize2();
			if (dataSize == 8) {
				remaining -= dataSize;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAccepted(CanMessage msg) {
		CanCommand cmd = msg.getCommand();
		if (cmd == CanCommand.CONFIG_STREAM) {
			int dataSize = msg.getSize2();
			if (dataSize == 8) {
				return true;
			}
			// The 4-byte value at offset 0 sets both the stream id and the byte count. The 2-byte
			// value at offset 4 is the checksum.
			if (dataSize == 6 || dataSize == 7) {
				int len = msg.readDataInt(0);
				int count = msg.readDataShort(4);
				streamId = len;
				remaining = len;
				checksum = (short) count;
				return true;
			}
		} else if (cmd == CanCommand.CONFIG_REQUEST && msg.isResponse()) {
			// Replies to the config request itself are accepted but change neither the count nor
			// the checksum.
			return true;
		}
		return false;
	}

	public short getChecksum() {
		return checksum;
	}

	public int getStreamId() {
		return streamId;
	}
}
