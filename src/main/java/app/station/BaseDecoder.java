package app.station;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import calnevan.vendor.EncoderSettings;

/**
 * Represents an accessory decoder.
 */
public abstract class BaseDecoder extends BaseAccessory implements EncoderSettings {

	/** The decoder capabilities */
	protected static final DecoderCapabilities capabilities = DecoderCapabilities.withProgramming(1024, true, BitOperation.WRITE_BYTE, BitOperation.WRITE_BIT, BitOperation.READ_BYTE);

	protected BaseDecoder(ControlHandler view) {
		super(view);
	}

	/**
	 * Sets the accessory address offset flag
	 * @param aoff a boolean value
	 */
	public final void setAccessoryOffset(boolean aoff) {
		// The third argument equals the fallback in isOffsetAddressing. Change both together.
		setBoolOption(ConfigVariable.ACCESSORY_OFFSET, aoff, true);
	}

	/**
	 * Sets the accessory output inversion flag
	 * @param compact a boolean value
	 */
	public final void setInvertAccessoryOutput(final boolean compact) {
		// isCompactState reads this same variable with the same false fallback.
		setBoolOption(ConfigVariable.INVERT_ACCESSORY_OUTPUT, compact, false);
	}

	/**
	 * Sets the long address offset
	 * @param size the offset
	 */
	public final void setLongAddressOffset(int size) {
		// getMaxAddress reads this variable back with the same fallback of 128.
		setIntOption(ConfigVariable.LONG_ADDRESS_OFFSET, size, 128);
	}

	@Override
	public final boolean isOffsetAddressing() {
		return getBoolValue(ConfigVariable.ACCESSORY_OFFSET, true);
	}

	@Override
	public final int getMaxAddress() {
		return getIntValue(ConfigVariable.LONG_ADDRESS_OFFSET, 128);
	}

	@Override
	public final boolean isCompactState() {
		return getBoolValue(ConfigVariable.INVERT_ACCESSORY_OUTPUT, false);
	}

	@Override  
	public int getDefaultLimit(AddressInfo addr) {
		// The same value is returned for every address. addr is not used.
		return 29;
	}
}
