/*
 * Keeps feedback state in the S88_MODULE_COUNT config variable, with a default of 0. It pairs that
 * state with the index fixed at construction, and accepts only control types that report
 * feedbacks.
 */
package app.station;

import app.layout.model2.ControlType;
import driver.v4.FeedbackSet;

public abstract class AbstractStatefulDevice extends BaseAccessory implements Stateful {
	private final int stateIndex;

	protected AbstractStatefulDevice(ControlHandler command, int stateIndex) {
		super(command);
		this.stateIndex = stateIndex;
	}

	@Override
	public final FeedbackSet getState() {
		return FeedbackSet.of(getIntValue(ConfigVariable.S88_MODULE_COUNT, 0), stateIndex);
	}

	@Override
	public final void setState(FeedbackSet value) {
		// Only the bits are stored. The value's own index is dropped, and getState re-attaches
		// this device's stateIndex.
		setIntOption(ConfigVariable.S88_MODULE_COUNT, value.getBits(), 0);
	}

	@Override
	public final boolean isSupported(ControlType controlType) {
		return controlType.isFeedbacks();
	}
}
