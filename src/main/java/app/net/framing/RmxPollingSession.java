/*
 * Drives an RMX device by sending each loco request with the 16-bit address split into high and
 * low bytes. A write counts only when the reply has the same opcode and echoes that address.
 * Startup and the communication check send a CONTROL request and then wait for a STATUS message.
 * Finishing and disconnecting send CONTROL messages whose STATUS replies go to handleStatus.
 */
package app.net.framing;

import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** RMX session addressing locos directly by their 16 bit number, without watchdog. */
public final class RmxPollingSession extends DeviceController
{
	private static final Logger logger = Logger.getLogger(RmxPollingSession.class.getName());

	public RmxPollingSession(DuplexStream duplex, RmxConnection setting)
	{
		super(duplex, setting);
	}

	private void requestStatus(int off) throws IOException
	{
		RmxMessage message = requestAndRead(RmxOpcode.CONTROL, off, 1);
		// A missing reply is ignored, and any reply other than STATUS is only logged.
		if(message != null)
		{
			if(message.getOpcode() == RmxOpcode.STATUS) handleStatus(message);
			else if(logger.isLoggable(Level.WARNING)) logger.warning("Status message expected:" + message);
		}
	}

	/**
	 * A Brarevan value is written in two requests: speed (bits 0-4) and direction (bit 5) through
	 * LOC_SPEED, then bits 6-7 through LOC_FUNCTIONS. Each reply must echo the 16 bit address.
	 * Example: 0xE5 gives speed 5, direction 1, ports 3.
	 */
	private boolean verifySpeed(int addr, int value) throws IOException
	{
		RmxMessage message;
		int high = (addr >> 8) & 0xFF, low = addr & 0xFF;
		int ports = (value >> 6) & 3;

		message = requestAndRead(RmxOpcode.LOC_SPEED, high, low,
			value & 0x1F, (value >> 5) & 1);
		if(message == null || message.getOpcode() != RmxOpcode.LOC_SPEED || message.getInt(0) != addr)
			return false;

		message = requestAndRead(RmxOpcode.LOC_FUNCTIONS, high, low, ports, 0, 0);
		return message != null && message.getOpcode() == RmxOpcode.LOC_FUNCTIONS && message.getInt(0) == addr;
	}

	@Override
	protected boolean writeFunctions(SpeedSteps info, int reference, int value) throws IOException
	{
		AddressInfo type = info.getAddressInfo();
		int output = info.getSpeedValue(value, 24);
		// A function value of 0 is sent as getSpeedValue returns it; any other value first passes
		// through encodeAddress.
		if(value > 0) output = encodeAddress(output, type);	// Function command

		if(type == DecoderType.BRAREVAN) return verifySpeed(reference, output);

		// The 24-bit output goes out low byte first. Example: reference 0x04D2 with output
		// 0x012345 sends arguments 0x04, 0xD2, 0x45, 0x23, 0x01.
		RmxMessage message = requestAndRead(RmxOpcode.LOC_FUNCTIONS, (reference >> 8) & 0xFF, reference & 0xFF,
			output & 0xFF, (output >>> 8) & 0xFF, (output >>> 16) & 0xFF);
		return message != null && message.getOpcode() == RmxOpcode.LOC_FUNCTIONS && message.getInt(0) == reference;
	}

	@Override protected boolean checkCommunication() throws IOException
	{
		if(!super.checkCommunication()) return false;

		RmxMessage message = RmxMessage.ofOpcode(RmxOpcode.CONTROL, 0x2, 0x01);
		// Because matchesLocDatabase accepts everything, each message other than STATUS restarts
		// the 1000 ms wait. The check therefore ends at STATUS or after a second of silence, and
		// it fails only if the first reply is not CONTROL.
		return sendWithListener(message, new ChannelFilter()
		{
			@Override
			public boolean matchesLocDatabase(RmxMessage request)
			{
				return true;
			}

			@Override
			public boolean matchesAckOk(RmxMessage request)
			{
				// Control OK received
				return request.getOpcode() == RmxOpcode.CONTROL;
			}

			@Override
			public boolean isAck(RmxMessage request)
			{
				// Status received
				return request.getOpcode() == RmxOpcode.STATUS;
			}
		}, 1000);
	}

	@Override
	protected boolean writeSpeedStep(LocoSpeedInfo command, int steps) throws IOException
	{
		RmxMessage message;
		// The value from getSpeed is used as the 16-bit loco address, and the direction argument
		// is 1 for reverse.
		int address = command.getSpeed(), prefix = (command.isReverse() ? 1 : 0);

		message = requestAndRead(RmxOpcode.LOC_SPEED, (address >> 8) & 0xFF, address & 0xFF,
			steps, prefix);
		return message != null && message.getOpcode() == RmxOpcode.LOC_SPEED && message.getInt(0) == address;
	}

	@Override public void onFinish() throws IOException
	{
		requestStatus(0x40);
	}

	@Override public void onDisconnect() throws IOException
	{
		requestStatus(0x80);
	}

	@Override protected void initializeDevice() throws IOException
	{
		RmxMessage message = RmxMessage.ofOpcode(RmxOpcode.CONTROL, 0x2, 0x01);
		sendWithListener(message, new ChannelFilter()
		{
			@Override
			public boolean matchesLocDatabase(RmxMessage request)
			{
				// sendWithListener also passes the closing STATUS message here, so it is
				// dispatched along with the database messages.
				dispatchEvent(request);
				return true;
			}

			@Override
			public boolean matchesAckOk(RmxMessage request)
			{
				// Control Status received
				return request.getOpcode() == RmxOpcode.CONTROL;
			}

			@Override
			public boolean isAck(RmxMessage request)
			{
				// Status received
				return request.getOpcode() == RmxOpcode.STATUS;
			}
		}, 1000);
	}
}
