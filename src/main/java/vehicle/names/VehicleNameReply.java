/*
 * Station session that turns accessory data into text. Each byte entry has its trailing zero bytes
 * trimmed, is decoded as ASCII and joined with comma and space, and the result is sent on through
 * sendDeviceData. The handler's flag selects 20 or 8 as a constructor argument.
 */
package vehicle.names;

import app.p50x.StationSession;
import app.p50x.StatusHandler;
import app.station.DuplexStream;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Session that reads vehicle names and reports them as a comma-separated list.
 */
public final class VehicleNameReply extends StationSession {

    public VehicleNameReply(DuplexStream stream, StatusHandler handler) {
        super(stream,handler,
                handler.isFlagSet() ? 20 : 8,
                false, true,false);
    }

    @Override
    protected void onAccessoryData(List<byte[]> data) {
        StringBuilder appendTo = new StringBuilder();
        for (byte[] entry : data) {
            int length = entry.length;
            // Remove trailing zeros
            while (length>0 && entry[length-1]==0) {
                --length;
            }
            if (length>0) {
                // The separator goes before every non-empty entry except the first, and all-zero
                // entries are skipped, so entries "AB\0\0", "\0" and "C" give "AB, C".
                if (appendTo.length()>0) {
                    appendTo.append(", ");
                }
                try {
                    appendTo.append(new String(entry,0,length,"ASCII"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support ASCII, so this branch is not expected to
                    // run.
                    e.printStackTrace();
                }
            }
        }
        sendDeviceData(appendTo.toString());
    }

}
