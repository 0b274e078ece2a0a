package accessory.pm32;

import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.ModulePoller;

/**
 * Module manager
 * 
 */
public final class ModuleSet
		extends ModulePoller<Message, int[], ModuleState>
		implements Om32Writer {
	/** Channel */
	private final int moduleAddress;

	/**
	 * Create new instance
	 * 
	 * @param stream
	 *            The target
	 */
	public ModuleSet(final DuplexStream stream, ErrorHandler error,
			PacketListener<Message> listener, int timeout, int moduleAddress) {
		super("OC32", stream, error, listener,
				new Oc32Reader(stream.getInput()), newStateArray(moduleAddress),
				timeout);
		this.moduleAddress = moduleAddress;
	}

	/**
	 * Create new array for modules
	 * 
	 * @param channel
	 *            The channel or &lt; 0 for none
	 * @return The array
	 */
	private static ModuleState[] newStateArray(int channel) {
		// 16 slots without a channel, 96 with one. This must match the count in the
		// ModuleController constructor.
		return new ModuleState[channel < 0 ? 16 : 16 * 6];
	}

	@Override
	protected ModuleState createModule(int slot, boolean onlyV) {
		return new ModuleState(moduleAddress, slot, onlyV);
	}

	@Override
	protected Message createRequest(int slot, boolean onlyV) {
		// A request for a slot carries no command bytes.
		return Message.create(moduleAddress, slot, onlyV);
	}

	/**
	 * Send bytes to all modules.
	 * 
	 * @param data
	 *            The data
	 */
	public final void send(int... data) {
		// Goes to every module. initializeStation uses this for its queries.
		broadcast(data);
	}

	@Override
	public void writeMessage(Om32Message2 om32Message2) {
		// A leading 0 marks an operational message, the same first byte handleEvent dispatches on.
		// The order is command, output, parameter.
		int[] values = new int[4];
		values[0] = 0;
		values[1] = om32Message2.command();
		values[2] = om32Message2.output();
		values[3] = om32Message2.parameter();
		notifyModule(om32Message2.module(), values);
	}
}
