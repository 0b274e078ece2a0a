/*
 * Runs a station session that, during device initialization, sends S88 configuration taken from
 * the node's feedback set and then runs the inherited setup. It also turns version data received
 * from the device into a text report. The feedback set is read once in the constructor, so later
 * state changes on the node do not reach a session that is already open.
 */
package calnevan.protocol;

import app.archive.Version;
import app.collect.immutable.ByteCodec;
import app.p50x.StationSession;
import app.station.DuplexStream;
import driver.v4.FeedbackSet;

import java.io.IOException;
import java.util.List;

public final class VersionReply extends StationSession {
	
	private Version versionInfo;
	private final FeedbackSet versionData;
	
	public VersionReply(DuplexStream stream, S88Node node) {
		super(stream, node, 
						node.isFlagSet() ? 0x14 : 0x08,
						false, node.isFlagSet(), true);
		versionData = node.getState();
	}
	
    /**
     * An empty set sends nothing. Slot 0 gets the total doubled, then at most three feedback
     * values, each doubled, go to slots 1 to 3. A total of 5 with the two values 4 and 6 sends
     * (0,10), (1,8), (2,12).
     */
    private void sendVersion(FeedbackSet fbSet) throws IOException {
    	if(fbSet.isEmpty())
    		return;
        int addr = fbSet.getTotal() << 1;
        sendS88Config(0, addr);
        int n = Math.min(fbSet.getCount(), 3);
        for(int idx=0; idx<n; idx++)
        	sendS88Config(idx + 1, fbSet.getFeedback(idx) << 1);
    }
	
	@Override
	protected void onAccessoryData(List<byte[]> dataList) {
        int listLen = dataList.size();
        if(listLen == 0)
            return;
        byte[] vData = dataList.get(0);
        int vLen = vData.length;
        if(vLen == 0)
            return;
    	String vString="";
    	StringBuilder builder = new StringBuilder();
    	builder.append("Version=");
    	// A single block holds the minor version in its first byte and any further bytes as the
    	// serial. With several blocks, the first holds up to three version numbers, with -1
    	// marking absent ones, and each later block is appended whole as a serial.
    	if(listLen == 1) {
    		versionInfo = Version.ofMajorMinor(0, vData[0] & 255);
    		versionInfo.appendTo(builder, "");
    		if(vLen > 1) {
    			builder.append(", Serial=#");
    	    	ByteCodec.appendHexBytes(builder, vData, 1, vLen - 1);
    		}
    	}
    	else {
    		versionInfo = Version.of(0, vData[0] & 255,
    				vLen > 1 ? vData[1] & 255 : -1,
    						vLen > 2 ? vData[2] & 255 : -1);
    		// The dot separator is used only when a third version byte is present.
    		versionInfo.appendTo(builder, (vLen > 2) ? "." : vString);
    		for(int i = 1; i < listLen; i++) {
    			vData = dataList.get(i);
    			vLen = vData.length;
    			builder.append(", Serial=#");
    	    	ByteCodec.appendHexBytes(builder, vData, 0, vLen);
    		}
    	}
 		sendDeviceData(builder.toString());
	}
	
	@Override
	protected void initializeDevices() throws IOException {
		// Sent before the inherited initialization runs.
		sendVersion(versionData);	
		super.initializeDevices();
	}
}
