/*
 * Matches the replies to one config request addressed by uid and sid. Headers of 5 or 6 bytes for
 * that pair are accepted, and so are 8-byte data frames, which are collected only in order; a
 * matching header ends the exchange.
 */
package app.central;

public final class ConfigMessageFilter implements CanMessageFilter {

	private final int uid;
	private final int sid;

	/**
	 * Address of the last collected data frame, starting at 0.
	 */
	private int sequence;

	public ConfigMessageFilter(int uid, int sid) {
		this.uid = uid;
		this.sid = sid;
	}

	@Override
	public boolean isStop(CanMessage msg) {
		if (msg.getCommand() == CanCommand.STATUS_CONFIG) { // with or w/o session id and seqNo
			int dataSize = msg.getSize2();
			if ((dataSize == 5 || dataSize == 6) && msg.readDataInt(0) == uid && msg.readDataByte(4) == sid) {
				// A 6-byte header stops only when its byte 5 equals the last collected frame;
				// after frames 1, 2 and 3 it must carry 3.
				if (dataSize == 5 || sequence == msg.readDataByte(5)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isCollected(CanMessage msg) {
		if (msg.getCommand() == CanCommand.STATUS_CONFIG && msg.getSize2() == 8) {
			int msgSeqNum = msg.getAddress(); // 0, 1, 2, 3, 4 ...
			// Out-of-order frames are not collected: after frame 1, frame 3 is rejected until
			// frame 2 has arrived.
			if (msgSeqNum == sequence + 1) {
				this.sequence = msgSeqNum;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAccepted(CanMessage msg) {
		if (msg.getCommand() == CanCommand.STATUS_CONFIG) {
			int dataSize = msg.getSize2();
			switch (dataSize) {
			case 5:
			case 6:
				// with or w/o session id
				if (msg.readDataInt(0) == uid && msg.readDataByte(4) == sid) {
					return true;
				}
				break;
			case 8:
				return true;
			}
		}
		return false;
	}
}
