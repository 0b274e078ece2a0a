/*
 * Describes a device that drives OC32, OC32X, OM32, OM32 pulse and DECODER63 outputs and reports
 * OC32 feedback inputs, and builds a ModuleController on a given stream. It returns the same
 * decoder set for every device type, and it reports no control capability as supported.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.layout.model2.FeedbackInputType;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * OM32 controller factory
 * 
 */
public final class DeviceFactory extends ChannelConfig {

	/** Decoder types */
	private static final ImmutableSet<AccessoryOutputType> MODULE_TYPES = ImmutableSet
			.of(AccessoryOutputType.OC32X, AccessoryOutputType.OC32,
					AccessoryOutputType.OM32, AccessoryOutputType.OM32_PULSE,
					AccessoryOutputType.DECODER63);
	/** Feedback types */
	private static final ImmutableSet<FeedbackInputType> SUPPORTED_KINDS = ImmutableSet
			.singleton(FeedbackInputType.OC32);

	/**
	 * Create new factory
	 * 
	 * @param control
	 *            The control
	 */
	public DeviceFactory(ControlHandler control) {
		super(control);
	}

	@Override
	public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType kind) {
		return MODULE_TYPES;
	}

	@Override
	public ImmutableSet<FeedbackInputType> getFunctionList() {
		return SUPPORTED_KINDS;
	}

	@Override
	public boolean isSupported(ControlType capability) {
		return false;
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream target) {
		// Passes this factory to the controller as its configuration, which supplies the channel,
		// queue limit, timeout and callback.
		return new ModuleController(target, this);
	}
}
