/*
 * Station session for an MFX-capable decoder. On an address change it asks the device for an MFX
 * UID and reports it. It decodes accessory data into version text and converts between speed
 * values and steps. For each loco it sends a protocol-specific configuration and, when the tracker
 * reports a change, a SID. Two pieces of state are shared across calls: gate, which tracks
 * per-loco SID changes, and speedStep, the highest step configured so far. releaseHardware resets
 * both.
 */
package app.core.control.station.rclink;

import app.archive.Version;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Status;
import app.layout.model2.Address3;
import app.layout.model2.ElementId;
import app.layout.model2.RouteView;
import app.layout.model2.TrackType;
import app.p50x.StationSession;
import app.station.ChangeTracker;
import app.station.DuplexStream;
import app.station.SpeedStepConverter;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;

import java.io.IOException;
import java.util.List;

public final class MfxDecoder extends StationSession {

	private final ChangeTracker gate;
	
	private volatile Version version;
	
	private volatile int speedStep;

	/*
	 * Constructor
	 */
	public MfxDecoder(DuplexStream stream, MfxDecoderFactory factory) {
		// The factory flag selects 24 instead of 8 and is also passed on as the fifth argument.
		super(stream, factory, factory.isFlagSet() ? 24 : 8, false, factory.isFlagSet(), false);
		
		this.gate = new ChangeTracker();
	}

	@Override
	protected void releaseHardware() {
		// With speedStep back at 0, prepareFunctions sends the next positive step again.
		gate.clear();
		setSpeedStep(0);
		super.releaseHardware();
	}

	@Override
	public void onIdChanged(Address3 address, boolean reentered) throws IOException {
		// No query is made for an empty address, and notifyIdChanged is not called either.
		if (address.isNone()) {
			return;
		}
		
		try {
			long startTime = System.currentTimeMillis();
			
			String reply = sendTextCommand("MFX", 90000);
			
			// Only an 8-character reply is parsed as a hex UID. For example, "0000ABCD" gives
			// 0xABCD. Any other reply, or a UID of zero, keeps the given address.
			int uid = reply.length() == 8 ? ParseUtil.parseHexInt(reply, 0) : 0;
			final Status status;
			if (uid != 0) {
				// The elapsed time is shown in seconds with one decimal: 2345 ms / 100 = 23, then
				// / 10.0f = 2.3.
				status = Status.of("MFX-UID=0x" + reply
					+ " (" + (System.currentTimeMillis() - startTime) / 100L / 10.0f + " s)", 10);
				// use the reported UID as address
				address = Address3.of(uid);
			} else {
				status = Status.of("MFX=" + reply, 10);
			}
			
			registerCallback(status);
		} finally {
			// Runs even when sendTextCommand throws, and then reports the unchanged address.
			getContext().notifyIdChanged(address, false);
		}
	}

	@Override
	protected void onAccessoryData(List<byte[]> dataList) {
		final String[] titles = { "Version", "Serial" };
		
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		// A first entry of at least two bytes is decoded as the version and kept in the field. All
		// other entries are printed in hex. Only the first two entries get a title prefix.
		for (byte[] data : dataList) {
			int len = data.length;
			
			if (pos > 0) {
				sb.append(", ");
			}
			if (pos < titles.length) {
				sb.append(titles[pos]).append('=');
			}
			
			if (pos == 0 && len >= 2) {
				this.version = decodePacket(data, 0, len);
				this.version.appendTo(sb, "");
			} else {
				ByteCodec.appendHexBytes(sb, data, 0, len);
			}
			pos++;
		}
		
		String text = sb.toString();
		
		sendDeviceData(text);
	}

	@Override
	protected final boolean usesHalfSpeedSteps(RouteView loc) {
		return false;
	}

	@Override
	protected void setServiceState(TrackType type, int percent) throws IOException {
		updateServiceState(type, percent);
	}


	@Override
	public final int getSpeedStepsUp(RouteView loc, int steps) {
		// Values below 2 map to step 0. Others are scaled to the loco's number of speed steps.
		return steps < 2 ? 0 : SpeedStepConverter.speedToStep(steps, loc.getSpeedSteps()); 
	}

	public final int getSpeedStep() {
		return speedStep;
	}
	
	public void setSpeedStep(int speedStep) {
		this.speedStep = speedStep;
	}

	@Override
	protected final int getSpeedStepsDown(RouteView loc, int value) {
		// Zero or negative steps map to speed 0.
		return value <= 0 ? 0 : SpeedStepConverter.stepToSpeed(value, loc.getSpeedSteps());
	}
	
	@Override
	protected void prepareFunctions(int speedStep) throws IOException {
		// Only ever raises the configured step, sending it doubled (14 sends 28). releaseHardware
		// resets it.
		if (speedStep > getSpeedStep()) {
			sendS88Config(0, (speedStep << 1));
			setSpeedStep(speedStep);
		}
	}

	@Override
	protected void writeFunctionState(RouteView loc, AddressInfo locInfo, int address) throws IOException {
		int type;
		int subtype;
		
		ProtocolType protocol = locInfo.protocol();
		// The loco configuration is skipped for locos ignored by the accessory, but the SID check
		// below still runs.
		if (!isIgnoredByAccessory(loc, locInfo)) {
			switch (protocol) {
				case MOTOROLA: {
					MotorolaAddress maddr = (MotorolaAddress) locInfo;
					type = maddr.isOld() ? 1 : 2;
					// Old Motorola uses type 1 and newer Motorola type 2. M27 sends subtype 28
					// instead of its number.
					subtype = maddr == MotorolaAddress.M27 ? 28 : locInfo.number();
					break;
				}
				case DCC:
					type = 3;
					subtype = locInfo.number();
					break;
				case MFX:
					type = 0;
					subtype = 126;
					break;
				default:
					type = 0;
					subtype = 14;
					break;
			}
			sendLokCfg(address, type, subtype);
		}
		
		ElementId info;
		// Non-MFX locos give ElementId.ZERO to the tracker.
		if (protocol.isMfx()) {
			info = loc.getElementId();
		} else {
			info = ElementId.ZERO;
		}
		
		// The SID is sent only when the tracker reports a change for this loco.
		if (gate.trackChange(loc, info.isSet())) {
			sendM3Sid(address, info.getValue());
		}
	}

	@Override
	protected void initializeDevices() throws IOException {
		// This S88 setting is sent before the parent initializes devices.
		sendS88Config(3, 1);
		super.initializeDevices();
	}

}
