package app.station;

/**
 * Represents a device configuration variable.
 */
public enum ConfigVariable {

	/**
	 * The codes, not the constant names, are the keys for stored items. ChangeDetector looks
	 * values up by getCode. Codes must stay unique, and changing one loses access to values stored
	 * under the old code. Code lengths vary: POLLING_RATE uses two letters.
	 */
	EVENT_INTERVAL("EIV"), //$NON-NLS-1$

	TRANSMISSION_INTERVAL("TIV"), //$NON-NLS-1$

	CHANNEL_INTERVAL("CIV"), //$NON-NLS-1$

	IDLE_INTERVAL("IIV"), //$NON-NLS-1$

	LONG_ADDRESS_OFFSET("LAO"), //$NON-NLS-1$

	NEW_FUNCTIONS("NFC"), //$NON-NLS-1$

	IMPORT_LOCS("ILO"), //$NON-NLS-1$

	RESET_LOC_DIRECTION("RLD"), //$NON-NLS-1$

	LOC_POLLING_INTERVAL("LPI"), //$NON-NLS-1$

	NEW_MFX_COUNTER("NMC"), //$NON-NLS-1$

	PROTOCOLS("PRC"), //$NON-NLS-1$

	RESET_LOCS("RLO"), //$NON-NLS-1$

	ACCESSORY_BUS("ABU"), //$NON-NLS-1$

	ACCESSORY_OFFSET("AOF"), //$NON-NLS-1$

	INVERT_ACCESSORY_OUTPUT("IAO"), //$NON-NLS-1$

	SWITCH_ACKNOWLEDGEMENT("SAC"), //$NON-NLS-1$

	MAXIMUM_QUEUE_COUNT("MQC"), //$NON-NLS-1$

	POLARITY_OFFSET("POF"), //$NON-NLS-1$

	RESET_ACCESSORIES("RAC"), //$NON-NLS-1$

	SWITCH_ON_ADDRESS("SOA"), //$NON-NLS-1$

	FEEDBACK_BUS("FBU"), //$NON-NLS-1$

	BASE_MODULE("BMD"), //$NON-NLS-1$

	S88_MODULE_COUNT("SMC"), //$NON-NLS-1$

	CAN_FEEDBACK_ID("CFI"), //$NON-NLS-1$

	RAILCOM_POLARITY_AVAILABLE("RPA"), //$NON-NLS-1$

	FEEDBACK_REPORT_ADDRESS("FRA"), //$NON-NLS-1$

	DEVICE_NUMBER("DNR"), //$NON-NLS-1$

	CHANNEL("CHN"), //$NON-NLS-1$

	EXTRA_CHANNELS("ECH"), //$NON-NLS-1$

	BUS_COUNT("BUC"), //$NON-NLS-1$

	SLOT_COUNT("SLC"), //$NON-NLS-1$

	REFRESH_TIMEOUT("RTO"), //$NON-NLS-1$

	POLLING_RATE("PR"), //$NON-NLS-1$

	RETRANSMIT("RTR"), //$NON-NLS-1$

	HFI_LEVEL("HLE"), //$NON-NLS-1$

	FLASH_PERIOD("FPE"), //$NON-NLS-1$

	SHUNT_ACCELERATION("SHA"), //$NON-NLS-1$

	INVERT_POLARITY("IPO"), //$NON-NLS-1$

	DC_3RAIL("DC3"), //$NON-NLS-1$

	STORE_BACK("SBA"), //$NON-NLS-1$

	READ_CARS("RCA"), //$NON-NLS-1$

	PREFIX("PFX"), //$NON-NLS-1$

	RECEIVER("REC"), //$NON-NLS-1$

	VIRTUAL("VIR"); //$NON-NLS-1$

	private final String code;

	private ConfigVariable(final String code) {
		this.code = code;
	}

	/**
	 * Returns the variable mnemonic
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
}
