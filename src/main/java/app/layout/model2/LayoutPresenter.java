package app.layout.model2;

import app.event.listener.BaseListener;
import app.station.Accessory;

/**
 * Every callback receives the locomotive as type V.
 */
public interface LayoutPresenter<V extends RouteView, G extends Provider, L extends BaseListener> extends EventListener<V, G, L>, Viewable<V> {

	/**
	 * Called as the direction of a locomotive has changed.
	 * @param locomotive the locomotive
	 * @param prev the old direction
	 */
	void setDirection(V locomotive, Direction prev);

	void setStepDirection(V locomotive, int target, Direction direction);

	void setFunction(V locomotive, int target, boolean halted);

	void setFunctions(V locomotive, FunctionSet functions);

	/**
	 * Reports a register change with both its physical Register and its logical CvValue.
	 */
	void setMovement(V locomotive, Accessory signal, Address3 key, Register physical, CvValue logical);

	void assignInterface(Accessory item, V sub);

	void setDecoderStep(V target, int number);

	void updateLimits(V target, int number, int totalCount);

	/**
	 * Unlike the other callbacks, this one takes the chain first and the locomotive second.
	 */
	void updateAddresses(AddressChain activeSet, V command);

}
