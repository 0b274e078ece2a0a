/*
 * Describes a controller profile that supports only feedback and accessory control. It lists the
 * accessory output types, adding a light-output type for light devices, and the feedback input
 * types. It also fixes buffer and packet sizes and gives per-address step and limit values. The
 * maximum queue count and the receiver are kept in the inherited integer option store.
 * createHandler binds each new CalnevanController to the given stream and to this profile, so a
 * handler can read these settings from it.
 */
package calnevan.protocol;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.layout.model2.DeviceType;
import app.layout.model2.FeedbackInputType;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;

/**
 * Decoder profile for feedback and accessory control; handlers it creates are CalnevanController
 * instances bound to this profile.
 */
public final class AccessoryFeatures extends BaseDecoder {

	public AccessoryFeatures(ControlHandler controller) {
		super(controller);
	}
	

	@Override
	public CalnevanController createHandler(DuplexStream stream) {
		return new CalnevanController(stream, this);
	}

	/**
	 * Returns 0 when no maximum queue count has been stored.
	 */
	public int getMaximumQueueCount() {
		return getIntValue(ConfigVariable.MAXIMUM_QUEUE_COUNT, 0);
	}

	/**
	 * Returns 0 when no receiver has been stored.
	 */
	public int getReceiver() {
		return getIntValue(ConfigVariable.RECEIVER, 0);
	}
	
	public void setMaximumQueueCount(int value) {
		setIntOption(ConfigVariable.MAXIMUM_QUEUE_COUNT, value, 0);
	}

	public void setReceiver(int value) {
		setIntOption(ConfigVariable.RECEIVER, value, 0);
	}

	
	private static final Byte terminator = Byte.valueOf((byte) 0xFE);
	
	private static final DecoderCapabilities capabilities =
			DecoderCapabilities.withMain(1024, true, BitOperation.values());
	
	private static final ImmutableSet<AccessoryOutputType>
				defaultPorts = ImmutableSet.of(
						AccessoryOutputType.DEFAULT, AccessoryOutputType.ASPECT,
						AccessoryOutputType.CALNEVAN_ACCESSORY);
	
	/**
	 * The default set extended by the light-output type; findDecoders hands this out only for
	 * device types whose isLight() is true.
	 */
	private static final ImmutableSet<AccessoryOutputType> lcOutputPorts =
			defaultPorts.plus(AccessoryOutputType.CALNEVAN_LC_OUTPUT);
	
	private static final ImmutableSet<FeedbackInputType> inputTypes =
			ImmutableSet.of(FeedbackInputType.CALNEVAN_OCCUPANCY,
							FeedbackInputType.CALNEVAN_INPUT,
							FeedbackInputType.CALNEVAN_POSITION);

	@Override
	public final ImmutableSet<AccessoryOutputType> findDecoders(DeviceType type) {
		return type.isLight() ? lcOutputPorts : defaultPorts;
	}
	
	@Override
	public final ImmutableSet<FeedbackInputType> getFunctionList() {
		return inputTypes;
	}
	
	@Override
	public final int getBufferSize() {
		return 4096;
	}

	@Override
	public boolean isSupported(ControlType type) {
		// A type is supported when it counts as feedback or as accessory; every other control type
		// is refused.
		return type.isFeedbacks() || type.isAccessories();
	}

	@Override
	public Byte getFlags() {
		return terminator;
	}

	@Override
	public int getMaxPacketSize() {
		return 512;
	}


	@Override
	public int getDefaultLimit(AddressInfo address) {
		// The limit is the address's bit count as is; an address reporting 11 bits yields 11.
		return address.bits();
	}


	@Override
	public int getSupportedSteps(AddressInfo address) {
		// Extended-protocol addresses always report 14 steps; otherwise the format's own step count
		// (number()) is returned.
		return address.protocol().isExtended() ? 
				14 : address.number();
	}
	
}
