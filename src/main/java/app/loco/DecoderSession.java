/*
 * Runs a programming-track connection whose callback is handleEvent, which routes each incoming
 * message by its result code to normal dispatch, feedback decoding, CV result forwarding or
 * logging. initializeStation flushes input, sends one setup command and asks for version info;
 * initializeDevices then sends the polling rate, two EXTRA2 settings and the function count. CV
 * reads and writes build an EXTRA4 request with an XOR checksum, wait for the reply and pass on
 * the CV and value, or -1 on failure. The volatile functionCount is written by sendFunctionCount
 * and read by checkFeedbackModule.
 */
package app.loco;

import app.layout.model2.CvValue;
import app.layout.model2.TrackType;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles feedback events and decoder programming of the command station.
 */
public final class DecoderSession extends LocoController<ProgrammingTrack> {
	private static final Logger log4 = Logger.getLogger(DecoderSession.class.getName());
	private final ProgrammingTrack connection;
	private final int pollingRate;
	/**
	 * Last count sent by sendFunctionCount; volatile so a write on one thread is seen by
	 * checkFeedbackModule on another.
	 */
	private volatile int functionCount;

	public DecoderSession(DuplexStream stream, DecoderSettings settings) {
		super(settings);
		// Polling rate 0 is sent when the interface handles no feedbacks.
		this.pollingRate = this.hasFeedbacks() ? settings.getPollingRate() : 0;
		this.connection = new ProgrammingTrack(stream, settings.getCallback(), this::handleEvent);
	}
	
	private void handleFeedbackEvent(XpressNetMessage msg) {
		final int type = msg.getOpcode().getCode() & 0xf0;
		// Only opcodes whose high nibble is 0xf carry feedback; any other message is logged and
		// dropped.
		if (type != 0xf0) {
			final Logger lgr = log4;
			if (lgr.isLoggable(Level.WARNING))
				lgr.warning("Unknown feedback event:" + msg);
			return;
		}
		
		final int num = msg.getDataByte(1);
		// Data byte 1 must be 0x00 or 0x10; bit 4 picks the first range number, so 0x00 gives q =
		// 1 and 0x10 gives q = 6.
		if ((num & ~0x10) == 0) {
			final int bytes = msg.getOpcode().getLength() - 2;
			int q = ((num & 0x10) >> 4) * 5 + 1; // 1 or 6
			// Bytes are read in little-endian pairs, one range number per pair: with 4 data bytes,
			// bytes 2|3<<8 go to q and 4|5<<8 to q+1. An odd last byte is sent alone with mask
			// 0xff.
			for (int p = 0; p < bytes; p++) {
				int s = msg.getDataByte(2 + p);
				int mask = 0xff;
				if (p + 1 < bytes) {
					s |= msg.getDataByte(2 + p + 1) << 8;
					mask = 0xffff;
					++p;
				}
				setAddressRange(q, s, mask);
				q++;
			}
			
		} else {
			final Logger lgr = log4;
			if (lgr.isLoggable(Level.CONFIG))
				lgr.config("None feedback event: " + msg);
		}
		
	}
	
	private void logRocoEvent(XpressNetMessage msg) {
		final Logger lgr = log4;
		if (lgr.isLoggable(Level.FINE))
			lgr.fine("Roco: " + msg);
	}
	
	private void handleVehicleCvEvent(XpressNetMessage msg, int facility) {
		if (msg.getOpcode() != XpressNetOpcode.EXTRA2) {
			final Logger lgr = log4;
			if (lgr.isLoggable(Level.WARNING))
				lgr.warning("Unknown vehicle CV event:" + msg);
			return;
		}
		// Data byte 1 holds the zero-based CV index, so +1 gives the CV number; byte 2 is the
		// value.
		this.sendCommandToAll(facility, msg.getDataByte(1) + 1, msg.getDataByte(2));
	}

	private void handleEvent(XpressNetMessage msg) {
		// A result code of 0 marks an ordinary message, which goes to the normal dispatch.
		final int type = this.connection.getResultCode(msg);

		if (type == 0) {
			this.dispatchMessage(msg);
			return;
		}
		
		final int resp = type & 0xf0;
		if (resp == 0x20) {
			// In the 0x2x group only 0x20 itself is decoded as feedback; 0x21 to 0x2f are only
			// logged.
			if (type == 32) {
				handleFeedbackEvent(msg);
			} else {
				final Logger lgr = log4;
				if (lgr.isLoggable(Level.WARNING))
					lgr.warning("Other feedback: " + msg);
			}
			
		} else if (resp == 0x40) {
			handleVehicleCvEvent(msg, 0);
		} else {
			// Every code outside the 0x2x and 0x4x groups is only logged at FINE level.
			logRocoEvent(msg);
		}
	}

	private XpressNetMessage sendCvRequest(int num, CvValue cv) throws IOException {
		final int invAccessory;
		final int param1;
		final int param2;
		final int timeout;
		
		// Only WRITE_BYTE and READ_BYTE are sent; any other operation returns null, which both
		// callers report as value -1.
		switch (cv.getOperation()) {
		case WRITE_BYTE:
			invAccessory = 0x40; 
			param1 = 0x7c; 
			param2 = cv.getValue(); 
			timeout = 1*1000;
			break;
			
		case READ_BYTE:
			invAccessory = 0x41;
			param1 = 0x78; 
			param2 = 0xe8; 
			timeout = 8*1000;
			break;

		default:
			return null;
		}
		// Callers pass 1-based CV numbers and the request carries them zero-based, so CV 1 is sent
		// as 0.
		final int cvParam = (num - 1);
		// XOR of the three payload bytes; writing value 3 to CV 1 gives 0x7c ^ 0x00 ^ 0x03 = 0x7f.
		final int checksum = param1 ^ cvParam ^ param2;
		final XpressNetMessage msg = XpressNetMessage.create(XpressNetOpcode.EXTRA4, param1, cvParam, param2, checksum);
		// Waits up to the chosen timeout in milliseconds: 1 s for a write, 8 s for a read.
		return this.connection.sendAndWaitResponse(invAccessory, msg, timeout);
	}
	
	private void sendFunctionCount(int functions) throws IOException {
		final int f1 = functions * 2;
		final int f2;
		final int f3;
		
		// Twice the count is split over two settings, each capped at 0xa: 3 functions give 6 and
		// 0, 8 give 10 and 6, and 20 give 10 and 10.
		if (f1 > 0xa) {
			f2 = 0xa;
			f3 = Math.min(f2, f1 - f2);
		} else {
			f2 = f1;
			f3 = 0;
		}

		this.connection.sendWithArgs(0x22, XpressNetOpcode.EXTRA2, 0, f2);
		this.connection.sendWithArgs(0x22, XpressNetOpcode.EXTRA2, 1, f3);
		// Recorded only after both sends return, so an IOException keeps the old count and a later
		// check retries.
		this.functionCount = functions;
	}
	
	@Override
	public void requestInterfaceInfo() throws IOException {
		log4.finer("Retrieving interface info");
		final XpressNetMessage msg = this.connection.sendCommand(XpressNetOpcode.EXTRA15);
		if (msg != null) {
			handleInterfaceMessage(msg);
		}
	}
	
	@Override
	protected void setServiceState(TrackType trackType, int state) throws IOException {
		// Only a service track switched to state 0 sends the command; every other change does
		// nothing here.
		if (trackType.isService() && state == 0) {
			this.connection.sendWithArgs(0x40, XpressNetOpcode.EXTRA);
		}
	}

	@Override
	protected void initializeStation() throws IOException {
		this.connection.flushInput();
		this.connection.sendWithArgs(0x40, XpressNetOpcode.EXTRA);
		this.requestVersionInfo();
	}
	
	@Override
	protected void initializeDevices() throws IOException {
		// pollingRate is 0 when the interface handles no feedbacks, as set in the constructor.
		this.connection.sendSimple(0x21, XpressNetOpcode.EXTRA1, pollingRate);
		this.connection.sendWithArgs(0x23, XpressNetOpcode.EXTRA2, 0, 0);
		this.connection.sendWithArgs(0x23, XpressNetOpcode.EXTRA2, 1, 0x10);
		// The capacity becomes the first recorded count, so checkFeedbackModule only resends when
		// a larger value arrives.
		this.sendFunctionCount(this.getCapacity());
	}
	
	@Override
	public void pollAccessories() {
	}
	
	@Override
	public void checkFeedbackModule(int delay) throws IOException {
		// The delay argument is used as a function count, and the recorded count only ever grows.
		final int functions = delay;
		if (functions > this.functionCount) {
			this.sendFunctionCount(functions);
		}
	}

	@Override
	protected void programAccessoryCv(int invAccessory, int cv, CvValue value) throws IOException {
		final XpressNetMessage reply = sendCvRequest(cv, value);
		// Only an EXTRA2 reply supplies the CV and value; a null reply or any other opcode reports
		// the requested CV with value -1.
		if (reply != null && reply.getOpcode() == XpressNetOpcode.EXTRA2) {
			this.sendAccessoryCommand(invAccessory, reply.getDataByte(1) + 1, reply.getDataByte(2));
		} else {
			this.sendAccessoryCommand(invAccessory, cv, -1);
		}		
	}
	
	@Override
	protected ProgrammingTrack getCommandStation() {
		return this.connection;
	}
	
	@Override
	protected void programCvOperations(int address, int cv, CvValue value) throws IOException {
		final XpressNetMessage reply = sendCvRequest(cv, value);
		// Same result handling as programAccessoryCv, but the result goes to all listeners for the
		// address.
		if (reply != null && reply.getOpcode() == XpressNetOpcode.EXTRA2) {
			this.sendCommandToAll(address, reply.getDataByte(1) + 1, reply.getDataByte(2));
		} else {
			this.sendCommandToAll(address, cv, -1);
		}		
	}

}
