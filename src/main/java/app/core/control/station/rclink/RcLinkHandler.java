/*
 * Controller for the RC-Link feedback module. An RcTalkChannel reads messages and hands them to
 * dispatch, which routes them by opcode. Detector messages update occupancy, CV messages update
 * values, diagnosis messages are logged and system messages are reported as version text. onStart
 * flushes input, requests the version with 0x60, sends 0x20 and reports progress. close sends 0x21
 * before the parent close, and releaseHardware closes the channel.
 */
package app.core.control.station.rclink;

import app.archive.Version;
import app.layout.model2.LocationChain;
import app.layout.model2.Polarity;
import app.layout.model2.VehicleState;
import app.station.AbstractController;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RcLinkHandler extends AbstractController {

	private static final Logger logger = Logger.getLogger(RcLinkHandler.class.getName());

	private final RcTalkChannel talk;

	/*
	 * Constructor
	 */
	protected RcLinkHandler(DuplexStream stream, RcLinkHandlerFactory factory) {
		super(factory);
		RcLinkHandler handler = this;
		// The channel delivers received messages to dispatch through this listener.
		talk = new RcTalkChannel(stream, factory.getCallback(), (t) -> handler.dispatch(t));
	}

	private void handleDetector(RcLinkMessage message) {
		final int size = message.getSize2();
		// Needs three data bytes after the opcode: the detector address and a status word.
		if (size < 3) {
			logger.warning("Address message to small: " + message);
			return;
		}
		
		final int adr = message.dataByte(0);
		final int status = message.dataWord(1);
		// Status 0 releases the detector. 0x7777 occupies it with an unknown loco. Any other value
		// carries a loco address and a polarity.
		if (status == 0) {
			applyStateAt(adr, false, VehicleState.getInstance());
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Detector " + adr + " released");
			}
			return;
		}
		
		if (status == 0x7777) {
			applyStateAt(adr, true, VehicleState.getInstance());
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Detector " + adr + " activated by unknown loc");
			}
			return;
		}
		
		// The low 14 bits hold the loco address and bit 15 the polarity. For example, 0x8005 gives
		// address 5, inverted.
		final int locAdr = status & 16383;
		final Polarity po = (status & 0x8000) != 0 ? Polarity.INVERTED : Polarity.NORMAL;
		
		applyStateAt(adr, true, LocationChain.of(locAdr, po));
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Detector " + adr + " shows loc address " + locAdr + ", polarity=" + po);
		}
	}

	private void handleCv(RcLinkMessage message) {
		final int size = message.getSize2();
		if (size < 2) {
			logger.warning("CV message to small: " + message);
			return;
		}
		
		final int adr = message.dataByte(0);
		final int value = message.dataByte(1);
		
		updateCvValues(adr, value);
		
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Detector " + adr + " shows cv value " + value);
		}
	}

	private void handleDiagnosis(RcLinkMessage message) {
		final int size = message.getSize2();
		// Ten data bytes are required because oscCal is read at data index 9.
		if (size < 10) {
			logger.warning("Diagnosis message to small: " + message);
			return;
		}
		
		final int diag1 = message.dataWord(0);
		final int diag2 = message.dataWord(3);
		
		final int status = message.dataByte(6);
		final int alive = message.dataByte(7);
		final int oscCal = message.dataByte(9);
		
		if (logger.isLoggable(Level.CONFIG)) {
			logger.info("Diagnosis: address1=" + diag1 + ", address2=" + diag2 + ", status=" + status + ", alive=" + alive + ", oscCal=" + oscCal);
		}
	}

	private void dispatch(RcLinkMessage msg) {
		switch (msg.opcode()) {
		case 0xd1 -> handleDiagnosis(msg);
		case 0xfa -> logger.config("RC-Link standby");
		case 0xfc -> handleDetector(msg);
		case 0xfd -> handleSystem(msg);
		case 0xfe -> handleCv(msg);
		default -> logger.fine("Unknown: " + msg);
		}
	}


	private final void handleSystem(RcLinkMessage message) {
		final int size = message.getSize2();
		if (size < 4) {
			logger.warning("System message to small: " + message);
			return;
		}

		// Data word 0 is read big-endian from data bytes 0 and 1.
		final int serial = message.dataWord(0);
		final int softCode = message.dataByte(2);
		final int hardCode = message.dataByte(3);
		
		// Each code holds two decimal digits: 23 gives version 2.3.
		Version soft = Version.ofMajorMinor(softCode / 10, softCode % 10);
		Version hard = Version.ofMajorMinor(hardCode / 10, hardCode % 10);
		
		StringBuilder sb = new StringBuilder();
		sb.append("Software=");
		soft.appendTo(sb, "");
		sb.append(", Hardware=");
		hard.appendTo(sb, "");
		String version = sb.append(", Serial=").append(serial).toString();
		
		sendDeviceData(version);
		
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config("RC-Link version: " + version);
		}
	}

	private RcLinkMessage request(int msg) throws IOException {
		return talk.exchange(RcLinkMessage.singleByte(msg));
	}

	private void requestVersion() throws IOException {
		RcLinkMessage reply = request(0x60);
		// Null means no matching reply arrived within the channel's timeout.
		if (reply != null) {
			handleSystem(reply);
		}
	}


	@Override
	protected void releaseHardware() {
		talk.close();
	}

	@Override
	public void close() throws IOException {
		// 0x21 expects no reply, so this returns as soon as it is written.
		request(0x21);
		super.close();
	}

	@Override
	public void onStart() throws IOException {
		setProgress(0);
		talk.flushInput();
		setProgress(20);
		requestVersion();
		setProgress(40);
		// 0x20 expects no reply either.
		request(0x20);
		setProgress(100);
		
		onDisconnect();
	}

	@Override
	public void checkFeedbackModule(int ticks) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Check feedback module " + ticks);
		}
	}

}
