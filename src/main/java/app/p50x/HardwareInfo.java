/*
 * Formats the version lines returned by the station as one comma-separated text and hands it to
 * sendDeviceData. The first six lines get a caption, and any later lines are written without one.
 * How each line is written depends on its length.
 */
package app.p50x;

import app.collect.immutable.ByteCodec;
import app.station.DuplexStream;

import java.util.List;

public final class HardwareInfo extends StationSession {

    public HardwareInfo(DuplexStream protocol, ReplyFactory handler) {
        // The second argument to the super constructor is 8 when the handler's flag is set and 0
        // otherwise.
        super(protocol, handler, handler.isFlagSet() ? 8 : 0, true, false, true);
    }

    @Override
    protected void onAccessoryData(List<byte[]> replyTypes) {
        final String[] captions = {"SPU", "KPU", "PPU", "LIPU", "DNG", "Serial"};
        StringBuilder sb = new StringBuilder();
        int linePos = 0;
        for (byte[] bytes : replyTypes) {
            int len = bytes.length;
            if (linePos > 0) {
                sb.append(", ");
            }
            // Lines after the sixth get no caption, for example "..., Serial=…, 0A0B".
            if (linePos < captions.length) {
                sb.append(captions[linePos]).append('=');
            }
            switch (len) {
                case 1:
                    ByteCodec.appendHex(sb, bytes[0], ".");
                    break;
                case 2:
                    // A two-byte line is written high byte first, so bytes[1] comes before
                    // bytes[0].
                    ByteCodec.appendHex(sb, bytes[1], ".");
                    ByteCodec.appendHex(sb, bytes[0]);
                    break;
                default:
                    ByteCodec.appendHexBytes(sb, bytes, 0, len);
                    break;
            }
            linePos++;
        }
        sendDeviceData(sb.toString());
    }
}
