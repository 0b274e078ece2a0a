package app.station;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;

/**
 * Specifies decoder related operations.
 */
public interface DecoderController {

	/**
	 * Resets this controller
	 */
	public void reset();

	/**
	 * Returns the speed of a vehicle
	 * @param view the RouteView instance
	 * @return the speed
	 */
	public int getVehicleSpeed(RouteView view);

	/**
	 * Returns the list of functions
	 * @return a collection of FeedbackInputType instances
	 */
	public ImmutableSet<FeedbackInputType> getFunctionList();

	/**
	 * Returns the number of supported speed steps
	 * @param addr the AddressInfo instance
	 * @return the number of speed steps
	 */
	public int getSupportedSteps(AddressInfo addr);

	/**
	 * Checks if a control type is supported
	 * @param protocol the ControlType instance
	 * @return {@code true} if supported
	 */
	public boolean isSupported(ControlType protocol);

	/**
	 * Returns accessory decoders matching the specified type
	 * @param filter the DeviceType instance
	 * @return an ImmutableSet of AccessoryOutputType instances
	 */
	public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType filter);
}
