/*
 * Runs request and answer exchanges with an XpressNet command station over a DuplexStream. A
 * request is written with sendMessage, then frames are read against one deadline. Frames that
 * isIntermediate classes as unrelated events go to enqueue, and reading goes on until the real
 * answer arrives or the read gives null on timeout. The send methods resend while the station
 * answers STATUS with data byte 0x81, then return the answer or reduce it to a flag through
 * checkResult. Exchanges are synchronized on the controller, so only one of them uses the stream
 * at a time.
 */
package app.loco;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.io.PrefetchInputStream;
import app.collect.immutable.Builders;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XpressNetController extends AbstractReadDevice<XpressNetMessage> {

	private static final Logger LOG = Logger.getLogger(XpressNetController.class.getName());

	protected final MessageReader protocolHandler;

	public XpressNetController(DuplexStream duplexStream, ErrorHandler errorHandler,
			PacketListener<XpressNetMessage> eventListener) {
		super("XPressNet", duplexStream, errorHandler, eventListener);
		// createHandler is called from the constructor, so an override runs before any subclass
		// field initializers and must not rely on them.
		this.protocolHandler = createHandler(duplexStream.getInput());
	}

	/**
	 * True when a response is an unrelated event to queue rather than the answer to request. A
	 * null response (timeout) is never intermediate, which ends the read loops. Several cases read
	 * request's opcode, so request must not be null.
	 */
	protected boolean isIntermediate(final XpressNetMessage request, final XpressNetMessage response) {

		if (response == null) {
			return false;
		}
		final XpressNetOpcode opcode = response.getOpcode();
		switch (opcode) {

		// --------------------------------------------------- Intermediate

		case ZF5_SYSTEM:
		case STOPPED:
		case SET_LOC_V1:
		case SET_LOC_V2:
		case GET_ACCESSORY_EXT:
		case GET_ACCESSORY3:
		case GET_ACCESSORY4:
		case GET_ACCESSORY5:
		case GET_ACCESSORY6:
		case GET_ACCESSORY7:
		case VENDOR:
			return true;

		// A status whose data byte 1 is in 0..15 counts as an event; any other value, such as the
		// 0x81 unsupported answer, ends the wait.
		case STATUS: {
			final int statusByte = response.getDataByte(1);
			return (statusByte >= 0 && statusByte < 16);
		}
		// intermediate unless it answers the matching request
		case GET_LOC_V2_AVAILABLE:
		case GET_LOC_V2_OTHER:
			return (request.getOpcode() != XpressNetOpcode.GET_LOC_V2);
		case GET_LOC_V1_AVAILABLE:
		case GET_LOC_V1_OTHER:
			return (request.getOpcode() != XpressNetOpcode.GET_LOC_V1);
		case LOC_INFO:
			return (request.getOpcode() != XpressNetOpcode.GET_LOCOMOTIVE);
		case GET_LOCOMOTIVE: {
			final int modeByte = response.getDataByte(1);
			return (modeByte == 0x40);
		}
		case ACCESSORY_INFO:
		case GET_ACCESSORY:
			return (request.getOpcode() != opcode);
		case ZF5_LOC:
			return (request.getOpcode() != XpressNetOpcode.GET_LOCOMOTIVE);

		// Only the high nibble of byte 1 counts: 0x10, 0x20 or 0x30 is an event. Zero, or any
		// value with bit 0x40 or 0x80 set, ends the wait. For example, 0x25 masks to 0x20 and is
		// queued, while 0x45 masks to 0x40 and is returned.
		case SET_LOCOMOTIVE: {
			final int stateByte = response.getDataByte(1) & 0xf0;
			return (stateByte != 0 && ((stateByte & 0xc0) == 0));
		}

		default:
			return false;
		}
	}

	protected final synchronized XpressNetMessage waitForResponse(final XpressNetMessage request, final int timeout)
			throws IOException {
		// One absolute deadline covers the whole wait, so queued events do not extend it: with a
		// timeout of 1000 the last read still ends 1000 ms after the start.
		final long expired = System.currentTimeMillis() + timeout;
		XpressNetMessage response = readWithTimeout(expired);
		while (isIntermediate(request, response)) {
			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("Intermediate event: " + response);
			}
			enqueue(response);
			response = readWithTimeout(expired);
		}
		return response;
	}

	protected synchronized void sendMessage(XpressNetMessage request) throws IOException {
		writeMessage(request);
	}

	public XpressNetMessage sendAndWait(final XpressNetMessage request) throws IOException {
		return sendWithTimeout(request, 1000);
	}

	/**
	 * Resends and waits again while the answer is the unsupported status; any other answer, null
	 * included, ends the loop. checkTimeout is called only for its logging, and a null response is
	 * returned as is.
	 */
	public synchronized XpressNetMessage sendWithTimeout(final XpressNetMessage cmd, final int timeout)
			throws IOException {
		while (true) {
			XpressNetMessage response = requestResponse(cmd, timeout);
			if (!isUnsupported(response)) {
				checkTimeout(cmd, response);
				return response;
			}
		}
	}

	public final XpressNetMessage sendCommand(final XpressNetOpcode opcode, final int... args) throws IOException {
		return sendAndWait(XpressNetMessage.create(opcode, args));
	}

	public boolean sendAndCheck(final XpressNetMessage cmd) throws IOException {
		return sendAndCheckTimeout(cmd, 1000);
	}

	/**
	 * Same exchange as requestResponse, written out in full. The answer is reduced by checkResult:
	 * true only for a RESULT frame whose code maps to NONE, and false on timeout or any other
	 * frame.
	 */
	public synchronized boolean sendAndCheckTimeout(final XpressNetMessage cmd, int timeout) throws IOException {

		while (true) {
			sendMessage(cmd);
			final long expired = System.currentTimeMillis() + timeout;
			XpressNetMessage response = readWithTimeout(expired);
			while (isIntermediate(cmd, response)) {
				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer("Intermediate event: " + response);
				}
				enqueue(response);
				response = readWithTimeout(expired);
			}
			if (!isUnsupported(response)) {
				return checkResult(cmd, response);
			}
		}
	}

	public final boolean sendCommandCheck(XpressNetOpcode opcode, int... data) throws IOException {
		return sendAndCheck(XpressNetMessage.create(opcode, data));
	}

	/**
	 * Only the first answer comes through sendAndWait, which sends the request. Later frames are
	 * read with waitForResponse for up to 1000 ms each, without resending. Collection stops on a
	 * timeout or on the first frame isLast reports, and that last frame is still added if accept
	 * takes it.
	 */
	public final synchronized List<XpressNetMessage> collectResponses(final XpressNetMessage request,
			final MessageFilter checker) throws IOException {
		final List<XpressNetMessage> responses = Builders.createBuilder();

		XpressNetMessage response = sendAndWait(request);
		while (response != null) {

			if (checker.isLast(response)) {
				break;
			}

			if (checker.accept(response)) {
				responses.add(response);
			}
			response = waitForResponse(request, 1000);
		}

		if (response != null) {
			if (checker.accept(response)) {
				responses.add(response);
			}
		}

		return responses;
	}

	@Override
	protected synchronized XpressNetMessage readMessage() throws IOException {
		return protocolHandler.readFrame(0);
	}

	protected synchronized final XpressNetMessage requestResponse(final XpressNetMessage cmd, final int timeout)
			throws IOException {
		sendMessage(cmd);
		return waitForResponse(cmd, timeout);
	}

	protected final boolean checkTimeout(final XpressNetMessage request, final XpressNetMessage response) {
		if (response == null) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Timeout in response of request: " + request);
			}
			return true;
		} else {

			// request not supported by command station
			if (response.getOpcode() == XpressNetOpcode.STATUS && response.getDataByte(1) == 0x81) {
				if (LOG.isLoggable(Level.INFO)) {
					LOG.warning("Unsupported request: " + request);
				}
				return true;
			}

		}
		return false;
	}

	protected final boolean checkResult(final XpressNetMessage request, final XpressNetMessage response) {
		if (checkTimeout(request, response)) {
			return false;
		}
		// fromCode maps data byte 1 to an error, and codes outside its table give UNKNOWN, so any
		// code but NONE is logged and yields false.
		if (response.getOpcode() == XpressNetOpcode.RESULT) {
			final XpressNetError error = XpressNetError.fromCode(response.getDataByte(1));
			if (error.isNone()) {
				return true;
			}
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning(error.getDescription() + " : " + request);
			}
		} else {
			LOG.warning("Unexpected result: " + response);
		}
		return false;
	}

	protected MessageReader createHandler(final PrefetchInputStream input) {
		return new MessageReader(input);
	}

	protected final boolean isUnsupported(final XpressNetMessage xev) {
		return (xev != null && xev.getOpcode() == XpressNetOpcode.STATUS && xev.getDataByte(1) == 0x81);
	}

}
