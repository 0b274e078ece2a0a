/*
 * Base connection for the µCon modules: it wraps a UconChannel on the stream and passes packets
 * that arrive unrequested to the subclass through onResponse. Station start-up flushes the input
 * and then asks for the version info. handleVersionInfo checks the reply, stores the version and
 * passes its formatted text to sendDeviceData. Every send helper goes through the channel's
 * sendAndWait, which returns null once the total timeout runs out. supportsFeature answers false
 * until a version has been stored. Speed and function writes report false, and the release and
 * state requests do nothing.
 */
package app.cache2;

import app.archive.Version;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.RouteView;
import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.BaseAccessory;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

import java.io.IOException;
import java.util.logging.Logger;

/** Base connection for the µCon modules. */
public abstract class BaseUconConnection extends AbstractDccController<AccessoryBinding> {
	private static final Logger LOG15 = Logger.getLogger(BaseUconConnection.class.getName());
	
	private final DeviceType       deviceType;
	private final UconChannel exchange;

	/**
	 * Null until a valid version reply has been handled; volatile, so a version stored by one
	 * thread is seen by readers on other threads.
	 */
	private volatile Version       versionInfo;

	protected BaseUconConnection(DuplexStream stream, BaseAccessory notifier,
	                      int timeout, DeviceType dt) {
		super(notifier, 0x4000, 0x800);
		deviceType = dt;
		// The channel calls onResponse with packets it enqueues while waiting for a different
		// reply.
		exchange   = new UconChannel(stream, notifier.getCallback(), this::onResponse, timeout);
	}

	protected abstract void onResponse(Packet p);

	@Override
	public void releaseVehicle(RouteView state, Address3 address, Object cvValue) throws IOException {
	}

	@Override
	public final void requestAccessoryState(Block block) {
	}

	@Override
	public final void requestVehicleState(RouteView block) {
	}

	protected final void handleVersionInfo(Packet reply) throws IOException {
		if (reply.getResponseOpcode() != Opcode.INFO) {
			LOG15.warning("Illegal version info response");
			return;
		}
		// Counts only data bytes; for an ACK reply the header is two bytes, the ACK opcode and the
		// echoed opcode. The device type, major and minor bytes are required.
		int payloadLen = reply.getSize2();
		if (payloadLen < 3) {
			LOG15.warning("Version info response too short " + payloadLen);
			return;
		}
		int declaredType = reply.getDataByte(0);
		// A reply from another module type throws, so requestVersionInfo and station start-up fail
		// instead of carrying on.
		if (declaredType != deviceType.getValue()) {
			throw new IOException("Incorrect device type " + declaredType);
		}
		int major = reply.getDataByte(1);
		int minor = reply.getDataByte(2);
		// The build byte is optional; a payload of exactly three bytes gives -1.
		int build = payloadLen > 3 ? reply.getDataByte(3) : -1;
		Version v = Version.ofMajorMinorPatch(major, minor, build);
		this.versionInfo = v;
		sendDeviceData(v.format(""));
	}
	
	public final Version getVersionInfo() {
		return versionInfo;
	}

	public boolean supportsFeature(int major, int minor) {
		Version v = getVersionInfo();
		// For example, a stored version 2.1 gives true for (2, 0); with no version stored yet the
		// answer is false.
		return v != null ? v.isAtLeast(major, minor) : false;
	}

	@Override
	protected void releaseHardware() {
		exchange.close();
	}

	@Override
	protected void initializeStation() throws IOException {
		// The input is flushed first so that stale bytes are not read as the reply to INFO.
		exchange.flushInput();
		requestVersionInfo();
	}
	
	protected final void requestVersionInfo() throws IOException {
		Packet reply = sendCommand(Opcode.INFO);
		if (reply != null) {
			handleVersionInfo(reply);
		} else {
			exchange.throwEof();
		}
	}
	
	protected final Packet sendRequest(Packet command) throws IOException {
		return exchange.sendAndWait(command);
	}
	
	protected final Packet sendCommand(Opcode op) throws IOException {
		return sendRequest(Packet.forOpcode(op));
	}

	protected final Packet sendCommandWithData(Opcode op, int... data) throws IOException {
		return sendRequest(Packet.forData(op, data));
	}
	
	protected final boolean sendCommandOk(Opcode op, int... data) throws IOException {
		Packet reply = sendRequest(Packet.forData(op, data));
		// Only reports whether a reply came back; sendAndWait retries a NACK, so a non-null result
		// is a matching ACK.
		return reply != null;
	}

	@Override
	protected boolean writeFunctions(SpeedSteps fx, int statusCode, int functionCount) throws IOException {
		return false;
	}

	@Override
	protected boolean writeSpeedStep(LocoSpeedInfo speed, int speedStepMode) throws IOException {
		return false;
	}
}
