/*
 * Holds a session's command-station settings, reading and writing ConfigVariable entries through
 * BaseAccessory with a default for each, and creates the IbSession bound to this configuration.
 * The feedback report address is stored as a packed AddressRange int, so an unset value of 0 reads
 * back as AddressRange.EMPTY. The session mode and the new-functions default are fixed at
 * construction. The setters change the other values.
 */
package app.brivomex.ib;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.layout.model2.DeviceType;
import loco.protocol.AddressInfo;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class CommandStationConfig extends BaseAccessory {
	private static final DecoderCapabilities OPTIONS = DecoderCapabilities.withProgramming(
			1024, true, BitOperation.WRITE_BYTE, BitOperation.WRITE_BIT, BitOperation.READ_BYTE);

	private final boolean newFunctionsDefault;
	private final SessionMode variant;

	public CommandStationConfig(ControlHandler control, SessionMode variant, boolean newFunctionsDefault) {
		super(control);
		this.variant = variant;
		this.newFunctionsDefault = newFunctionsDefault;
	}

	public CommandStationConfig(ControlHandler control, boolean newFunctionsDefault) {
		this(control, SessionMode.DEFAULT, newFunctionsDefault);
	}

	@Override public IbSession createHandler(DuplexStream owner) {
		return new IbSession(owner, this);
	}

	public final AddressRange getFeedbackReportAddress() {
		return AddressRange.fromPacked(getIntValue(ConfigVariable.FEEDBACK_REPORT_ADDRESS, 0));
	}

	public final SessionMode getVariant() {
		return variant;
	}

	public final int getSwitchAcknowledgement() {
		return getIntValue(ConfigVariable.SWITCH_ACKNOWLEDGEMENT, 0);
	}

	/**
	 * The size of the session's slot table (SLOT_COUNT); without a stored value the 121 entries of
	 * a standard table (slot 0 is never handed out).
	 */
	public final int getSlotCount() {
		return getIntValue(ConfigVariable.SLOT_COUNT, 121);
	}

	public final boolean newFunctionsEnabled() {
		// With no stored value, this falls back to the constructor's default; setNewFunctions
		// passes that same default.
		return getBoolValue(ConfigVariable.NEW_FUNCTIONS, newFunctionsDefault);
	}

	public final boolean hasRailComPolarity() {
		return getBoolValue(ConfigVariable.RAILCOM_POLARITY_AVAILABLE, false);
	}

	public final boolean supportsNewFunctions() {
		return newFunctionsEnabled();
	}

	public final void setFeedbackReportAddress(AddressRange value) {
		// Stores start in the low and end in the high 16 bits, the form getFeedbackReportAddress
		// unpacks.
		setIntOption(ConfigVariable.FEEDBACK_REPORT_ADDRESS, value.toPacked(), 0);
	}

	public final void setNewFunctions(boolean value) {
		setBoolOption(ConfigVariable.NEW_FUNCTIONS, value, newFunctionsDefault);
	}

	public final void setRailComPolarity(boolean value) {
		setBoolOption(ConfigVariable.RAILCOM_POLARITY_AVAILABLE, value, false);
	}

	public final void setSwitchAcknowledgement(int value) {
		setIntOption(ConfigVariable.SWITCH_ACKNOWLEDGEMENT, value, 0);
	}

	@Override public final ImmutableSet<AccessoryOutputType> findDecoders(DeviceType deviceType) {
		// Returns the same output set whatever the device type.
		return ALL_FLAG_SET;
	}

	@Override public int getSupportedSteps(AddressInfo info) {
		return getChannelLimit(info);
	}

	/**
	 * Takes the limit from the session mode fixed at construction.
	 */
	@Override public final int getMaxPacketSize() {
		// The LBServer's text framing allows 512, the binary framing 128.
		return variant.isLbServer() ? 512 : 128;
	}

	@Override public boolean isSupported(ControlType value) {
		return true;
	}

	@Override public int getDefaultLimit(AddressInfo flags) {
		// Extended protocols get 32768 with new functions enabled or 29 without; all other
		// protocols get 5.
		return flags.protocol().isExtended() ? (newFunctionsEnabled() ? 32768 : 29) : 5;
	}
}
