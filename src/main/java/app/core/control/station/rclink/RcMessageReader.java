/*
 * Reads one RC-Link message by collecting bytes up to a 0xff terminator in a reused 32-byte
 * buffer, then copying them into a new message.
 */
package app.core.control.station.rclink;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.IOException;

public final class RcMessageReader extends StreamReader<RcLinkMessage> {

	private final byte[] buffer = new byte[32];

	public RcMessageReader(PrefetchInputStream in) {
		super(in);
	}

	@Override
	public RcLinkMessage read() throws IOException {
		int cnt=0;
		int b = readByte();
		while (b != 0xff) {
			// When 32 bytes arrive without a terminator, null is returned and the rest of the
			// frame stays unread.
			if (cnt >= buffer.length) {
				return null;
			}
			buffer[cnt++] = (byte) b;
			b = readByte();
		}
		return RcLinkMessage.slice(buffer, 0, cnt);
	}

}
