/*
 * Session that turns the station's version lines into one text for sendDeviceData, decoding the
 * first line into a Version when it has at least two bytes. It also tracks the largest function
 * count prepared so far and reconfigures only when a larger count is requested.
 */
package app.version;

import app.archive.Version;
import app.p50x.StationSession;
import app.p50x.VersionFactory;
import app.station.DuplexStream;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.List;

public final class VersionInfo extends StationSession {

    /**
     * Volatile, so a value written by setMaxVersion is seen by other threads that read
     * getMaxVersion.
     */
    private volatile int maxVersion;
    /**
     * Replaced by each call whose first line has at least two bytes.
     */
    private Version reply;

    public VersionInfo(DuplexStream protocol, VersionFactory handler) {
        super(protocol, handler, handler.isFlagSet() ? 8 : 0, false, false, false);
    }

    @Override
    protected void onAccessoryData(List<byte[]> versionLines) {
        final String[] captions = {"Version"};
        StringBuilder sb = new StringBuilder();
        int linePos = 0;
        for (byte[] bytes : versionLines) {
            int len = bytes.length;
            if (linePos > 0) {
                sb.append(", ");
            }
            if (linePos < captions.length) {
                sb.append(captions[linePos]).append('=');
            }
            // A first line shorter than two bytes is written as hex, like every later line.
            if (linePos == 0 && len >= 2) {
                reply = decodePacket(bytes, 0, len);
                reply.appendTo(sb, "");
            }
            else {
                ByteCodec.appendHexBytes(sb, bytes, 0, len);
            }
            linePos++;
        }
        sendDeviceData(sb.toString());
    }

    public final int getMaxVersion() {
        return maxVersion;
    }

    @Override
    protected void prepareFunctions(int functionCount) throws IOException {
        // The count only grows: after a call with 3, a call with 5 calls sendS88Config(0, 10) and
        // stores 5, and a later call with 4 does nothing.
        if (functionCount > getMaxVersion()) {
            sendS88Config(0, functionCount * 2);
            setMaxVersion(functionCount);
        }
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }
}
