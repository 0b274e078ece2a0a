/*
 * Drives an RMX device through multiplex channels. Each loco write first obtains a channel for the
 * address, then sends speed or functions against the channel number and checks that the reply
 * echoes it in its first argument. After initialization the watchdog is switched on and a timer
 * polls it. Every STATUS reply refreshes watchdogAlive from bit 0x10, which decides whether the
 * poll is sent. close switches the watchdog off on the device, and clearQueue shuts the timer
 * down.
 */
package app.net.framing;

import app.layout.model2.Direction;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteView;
import app.layout.model2.TrackType;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import app.station.TrackState;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** RMX session using multiplexed channels and a polled watchdog. */
public final class RmxWatchdogSession extends DeviceController
{
	private static final Logger logger = Logger.getLogger(RmxWatchdogSession.class.getName());

	/**
	 * Shared by every poll; its reply is read but not inspected.
	 */
	private static final RmxMessage POLL_MESSAGE = RmxMessage.ofOpcode(RmxOpcode.ACK, 0);

	private final AtomicBoolean watchdogAlive = new AtomicBoolean();
	private final TaskScheduler timer;

	// __________________________________________________________________________

	public RmxWatchdogSession(DuplexStream duplex, RmxConnection setting)
	{
		super(duplex, setting);
		timer = new TaskScheduler("Watchdog timer");
	}

	// __________________________________________________________________________

	private void pollWatchdog()
	{
		IOException exc;
		try
		{
			// While the last STATUS left the alive bit clear, the poll is skipped without error.
			if(isWatchdogAlive())
			{
				readResponse(POLL_MESSAGE, 0);

				logger.finer("Watchdog poll");
			}
			return;
		}
		catch(EOFException eof)
		{
			// Cannot receive message from RMX unit
			stopWatchdog();
			// EOFException must be caught before IOException, its supertype. Both stop the timer
			// and reach reportIoError, but only the general I/O failure is logged here.
			exc = eof;
		}
		catch(IOException abort)
		{
			// Error reading ACK from watchdog message
			stopWatchdog();
			logger.warning("Watch dog could not be checked:" + abort);
			exc = abort;
		}
		catch(Exception abort)
		{
			// Other exceptions are only logged: the timer is left as is and nothing is reported.
			logger.severe("Unexpected exception in watch dog task:" + abort);
			return;
		}
		reportIoError(exc);
	}

	private void sendControlStatus(int port, int status, int delay) throws IOException
	{
		RmxMessage message = RmxMessage.ofOpcode(RmxOpcode.CONTROL, port, status);
		// The delay is passed on to readResponse; initialization uses 4000 for its two CONTROL
		// requests.
		message = readResponse(message, delay);
		if(message != null)
		{
			if(message.getOpcode() == RmxOpcode.STATUS) handleStatus(message);
			else if(logger.isLoggable(Level.WARNING))
			{
				logger.warning("Status message expected:" + message);
			}
		}
	}

	private boolean verifyLocSpeed(MultiplexChannel enter, int speed, Direction dir)
		throws IOException
	{
		int reference = enter.getNumber();
		RmxMessage message;

		message = requestAndRead(RmxOpcode.LOC_SPEED, reference, speed, dir.isBackward() ? 1 : 0);
		// Here the reference is a channel number, so the echo is checked as the single byte
		// getArg(0) rather than as a 16-bit address.
		return message != null && message.getOpcode() == RmxOpcode.LOC_SPEED && message.getArg(0) == reference;
	}

	private boolean verifyLocFunctions(MultiplexChannel enter, SpeedSteps info, int value)
		throws IOException
	{
		RmxMessage message;
		AddressInfo type = info.getAddressInfo();

		int output = info.getSpeedValue(value, 24);
		// A value of 0 is sent unencoded. Brarevan decoders take the two-request path of
		// verifyBrarevan, and the others get the 24-bit output low byte first after the channel
		// number.
		if(value > 0) output = encodeAddress(output, type);	// Function command

		int reference = enter.getNumber();
		if(type == DecoderType.BRAREVAN)
			return verifyBrarevan(reference, output);

		message = requestAndRead(RmxOpcode.LOC_FUNCTIONS, reference, output & 0xFF,
			(output >>> 8) & 0xFF, (output >>> 16) & 0xFF);
		return message != null && message.getOpcode() == RmxOpcode.LOC_FUNCTIONS && message.getArg(0) == reference;
	}

	private boolean verifyBrarevan(int reference, int command) throws IOException
	{
		RmxMessage message;
		// Bits 0 to 4 go out as speed and bit 5 as direction in LOC_SPEED, then bits 6 and 7 in
		// LOC_FUNCTIONS, which is sent only after the first request is echoed. Example: 0xE5 gives
		// speed 5, direction 1, ports 3.
		int ports = (command >> 6) & 3;

		message = requestAndRead(RmxOpcode.LOC_SPEED, reference, command & 0x1F,
			(command >> 5) & 1);
		if(message == null || message.getOpcode() != RmxOpcode.LOC_SPEED || message.getArg(0) != reference)
			return false;

		message = requestAndRead(RmxOpcode.LOC_FUNCTIONS, reference, ports, 0, 0);
		return message != null && message.getOpcode() == RmxOpcode.LOC_FUNCTIONS && message.getArg(0) == reference;
	}

	private void verifyLocState(RouteView target, int reference) throws IOException
	{
		MultiplexChannel session = requestChannel(reference);
		if(session != null)
		{
			// Speed is resent only when the route view is moving or has a nonzero step. Functions
			// are always resent with value 0, which skips encodeAddress.
			if(target.getSpeedStep() != 0 || target.getDirection().isMoving())
			{
				verifyLocSpeed(session, target.getSpeedStep(), target.getDirection());
			}
			verifyLocFunctions(session, SpeedSteps.ofLoc(target), 0);
		}
	}

	private void stopWatchdog()
	{
		timer.shutdown(50);
		logger.fine("Watchdog timer shutdown");
	}

	// __________________________________________________________________________

	public boolean isWatchdogAlive()
	{
		return watchdogAlive.get();
	}

	public void setWatchdog(boolean on) throws IOException
	{
		// Status 0x04 on port 0 switches the watchdog on and 0x02 switches it off; the STATUS
		// reply updates watchdogAlive through handleStatus.
		sendControlStatus(0, on ? 0x04 : 0x02, 0);
		if(logger.isLoggable(Level.CONFIG)) logger.config(on? "Watchdog on" : "Watchdog off");
	}

	@Override protected void clearQueue()
	{
		stopWatchdog();
		super.clearQueue();
	}

	@Override protected void onStepChanged(int reference, int features)
	{
		// A features value of 0 is ignored. Only the first active link with this address whose
		// RmxUtils message type equals features is checked, and its I/O errors are reported rather
		// than thrown.
		if(features == 0) return;
		for(RouteLink link : getEntitiesAt(getWagonStore()::forOwner, getPlayer(), reference))
		{
			if(link.isActive() && link.getAddress() == reference)
			{
				DecoderType rule = link.getRule();
				if(features != RmxUtils.messageTypeFor(rule, needsWrite(reference, rule))) continue;

				try { verifyLocState(link, reference); }
				catch(IOException e) { reportIoError(e); }
				break;
			}
		}
	}

	@Override protected void setServiceState(TrackType mode, int bitmask)
		throws IOException
	{
		boolean value = bitmask != 0;
		// Service mode turns the watchdog off when entered and back on when left, and only leaving
		// it goes on to onDisconnect. Outside service mode, onDisconnect is sent only for a
		// nonzero bitmask while the player options are not PROGRAM.
		if(mode.isService())
		{
			setWatchdog(!value);
			logger.config(value ? "Service on" : "Service off");
			if(value) return;
		}
		else if(!value || getPlayer().getOptions() == TrackState.PROGRAM) return;

		onDisconnect();
	}

	@Override protected boolean writeFunctions(SpeedSteps info, int reference, int function)
		throws IOException
	{
		MultiplexChannel session = findOrRequestChannel(reference);
		if(session == null) return false;
		return verifyLocFunctions(session, info, function);
	}

	@Override protected boolean writeSpeedStep(LocoSpeedInfo command, int steps) throws IOException
	{
		MultiplexChannel session = findOrRequestChannel(command.getSpeed());
		if(session == null) return false;
		return verifyLocSpeed(session, steps, command.getDirection());
	}

	@Override public void close() throws IOException
	{
		// Switch OFF watchdog
		setWatchdog(false);
		super.close();
	}

	@Override protected void handleStatus(RmxMessage status)
	{
		int informed = status.getArg(0);

		setPowerFromBit(informed);
		// Bit 0x10 of the first argument is the alive flag that pollWatchdog checks;
		// setPowerFromBit reads the same byte.
		watchdogAlive.set((informed & 0x10) != 0);
	}

	// __________________________________________________________________________

	@Override public void onFinish() throws IOException
	{
		sendControlStatus(0, 0x40, 0);
	}

	@Override public void onDisconnect() throws IOException
	{
		sendControlStatus(0, 0x80, 0);
	}

	@Override protected void initializeDevice() throws IOException
	{
		// Port 1 is set up before port 0, each with 0x20 when the player flag allows it and 0x21
		// otherwise.
		int DCC = isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)? 0x20 : 0x21;
		sendControlStatus(1, DCC, 4000);

		int MM = isPlayerAllowed(InterfaceFlags.INIT_VEHICLES)? 0x20 : 0x21;
		sendControlStatus(0, MM, 4000);
	}

	@Override protected void finishInitialization() throws IOException
	{
		super.finishInitialization();
		setWatchdog(true);

		RmxWatchdogSession self = this;
		// The poll is scheduled only after setWatchdog has returned, so the STATUS reply to the
		// switch-on request has already set the alive flag. The first poll comes 3000 ms later.
		timer.scheduleWithDelay(3 * 1000, () -> self.pollWatchdog());
	}
}
