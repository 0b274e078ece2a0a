package app.layout.model2;

import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;

/**
 * Locomotive control surface combining the control, chain and vehicle roles.
 */
public interface RouteView extends ControlSource, ChainSource, Vehicle, AddressedItem {

	/**
	 * Stops in two stages: a moving vehicle first gets speed 0, a further call sets the decoder
	 * step 0 (a wagon, without a speed of its own, just gets step 0).
	 */
	void halt();

	void setDirection(Direction direction);

	ProtocolType getProtocolType();

	AddressInfo getAddressInfo();

	ElementId getElementId();
	
	void setElementId(ElementId address);

	/**
	 * Whether the vehicle has a speed of its own (a locomotive or car; a wagon, which has no
	 * motor, has none).
	 */
	default boolean hasSpeed() {
		return getState() != RollingStockType.WAGON;
	}

	/**
	 * Whether the decoder takes commands (a locomotive always; a car or wagon by its decoder).
	 */
	boolean isDecoderActive();

	/**
	 * Functions are addressed by integer index; getFunctions and setFunctions exchange the whole
	 * FunctionSet.
	 */
	void setFunctions(FunctionSet flags);

	void setPinTable(NamedPinTable map);

	/**
	 * Stops at once (a locomotive or car: speed request -1; a wagon: decoder step 0).
	 */
	void stop();

	/**
	 * Passes limits reported by the layout on to the listeners; the stored limits stay.
	 */
	void setLimitsFromLayout(int first, int second);

	/**
	 * Stores the speed and load limits; true when either changed.
	 */
	boolean setLimits(int speedLimit, int loadLimit);

	/**
	 * Stores the direction and notifies listeners with the old one; false when it was unchanged.
	 * setDirection is the request (through the controller when there is one).
	 */
	boolean changeDirection(Direction direction);

	/**
	 * Stores the decoder's speed step (negative as 0) and notifies; false when it was unchanged.
	 */
	boolean changeDecoderStep(int step);

	FunctionSet getFunctions();

	/**
	 * The current speed step under its other name (getSpeedStep).
	 */
	default int getDecoderStep() {
		return getSpeedStep();
	}

	boolean setFunction(int index, boolean active);

	boolean setFunctionState(FunctionSet functions);

	void refresh();

	int getSpeedStep();

	Direction getDirection();

	NamedPinTable getPinTable();

	/**
	 * Whether the decoder is supported (locomotives and cars always; a wagon by its decoder rule).
	 */
	boolean isEnabled();

	/**
	 * Requests a function change: through the controller when there is one, else applied here.
	 */
	void setFunction2(int function, boolean on);

	/**
	 * Requests the speed step, capped at the decoder's step count.
	 */
	void setSpeedStep(int target);

	void setDecoderStep(int mode);

	/**
	 * Sets the direction from the reverse of getDirection(), through setDirection (a request when a controller is set).
	 */
	void refreshDirection();

	Address3 getId();

	void setAddress(AddressChain address);

	/**
	 * The ACTIVE flag under its callers' name (Lockable.isLocked).
	 */
	default boolean isActive() {
		return isLocked();
	}

	ControlType getCategory();

	/**
	 * Returns the number of items for this locomotive.
	 */
	int getCount();

	/**
	 * The number of speed steps the decoder supports (getSpeedStep() is the current one).
	 */
	int getSpeedSteps();

	/**
	 * The load limit stored by setLimits.
	 */
	int getLoadLimit();

	/**
	 * The decoder address that commands go to: the head of the address chain, 0 when it has none.
	 */
	default int getAddress() {
		AddressChain chain = getChain();
		return chain == null ? 0 : chain.getAddress();
	}

	/**
	 * AddressedItem's name for the address chain (ChainSource.getChain).
	 */
	@Override
	default AddressChain getAddressChain() {
		return getChain();
	}
}
