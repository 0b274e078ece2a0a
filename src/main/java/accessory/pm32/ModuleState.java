package accessory.pm32;

import app.archive.Version;
import app.station.MessageQueue;

/**
 * Internal module descriptor
 * 
 */
@SuppressWarnings("hiding")
public final class ModuleState extends MessageQueue<Message, int[]> {

	/** Software version */
	private volatile Version identity;
	/** ID of the module, which can be empty */
	private volatile String id = "";
	/** DCC address */
	private volatile int dccAddress = 0;
	/** Software version in the format v.r.p.b */
	private volatile String version = "";
	/** Hardware description */
	private volatile String hardware = "";
	/** Channel */
	private final int moduleAddress;
	/** Off message */
	private final Message offMessage;
	/** On message */
	private final Message onMessage;

	/**
	 * Create new instance
	 * 
	 * @param channel
	 *            The channel
	 * @param slot
	 *            The slot
	 * @param onlyV
	 *            The flag for the queue
	 */
	public ModuleState(int channel, int slot, boolean onlyV) {
		// The off/on messages have an empty command and are built once. build reuses them when no
		// values are given.
		super(slot, onlyV);
		moduleAddress = channel;
		offMessage = Message.create(channel, slot, false);
		onMessage = Message.create(channel, slot, true);
	}

	@Override
	protected Message build(boolean onlyVisible, int[] values) {
		if (values == null) {
			// onlyVisible selects the timed flag.
			return onlyVisible ? onMessage : offMessage;
		}
		return Message.create(moduleAddress, getSlot(), onlyVisible, values);
	}

	/**
	 * @return The DCC address
	 */
	public int getDccAddress() {
		// Fields are volatile so values set while handling answers are visible to other threads
		// without locking.
		return dccAddress;
	}

	/**
	 * @return The hardware
	 */
	public String getHardware() {
		return hardware;
	}

	/**
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Check if a specific aspect is supported in version
	 * 
	 * @param v
	 *            The version
	 * @param r
	 *            The release
	 * 
	 * @return <code>true</code> if aspect is supported
	 */
	public boolean hasAspect(int v, int r) {
		Version info = identity;
		// False until the version answer has been stored.
		return info != null ? info.isAtLeast(v, r) : false;
	}

	/**
	 * Set new DCC address
	 * 
	 * @param nextDccAddress
	 *            The address
	 */
	public void setDccAddress(int nextDccAddress) {
		this.dccAddress = nextDccAddress;
	}

	/**
	 * @param driver
	 *            The hardware to set
	 */
	public void setHardware(String driver) {
		this.hardware = driver;
	}

	/**
	 * Set new ID
	 * 
	 * @param id
	 *            The id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set software for module
	 * 
	 * @param info
	 *            The parsed version
	 * @param version
	 *            The version text
	 */
	public void setVersion(Version info, String version) {
		// Both are set together. The version text stays "" until then, and publishModules skips
		// the module while it does.
		this.identity = info;
		this.version = version;
	}
}
