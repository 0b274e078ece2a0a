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
	void onDirectionChanged(V locomotive, Direction prev);

	void onMoved(V locomotive, int target, Direction direction);

	void onFunctionChanged(V locomotive, int target, boolean halted);

	void onFunctionsChanged(V locomotive, FunctionSet functions);

	/**
	 * Reports a register change with both its physical Register and its logical CvValue.
	 */
	void onValueChanged(V locomotive, Accessory signal, Address3 key, Register physical, CvValue logical);

	void onAccessoryChanged(Accessory item, V sub);

	void onReset(V locomotive);

	void onModeChanged(V target, int number);

	void onAssigned(V target, int number, int totalCount);

	/**
	 * Unlike the other callbacks, this one takes the chain first and the locomotive second.
	 */
	void onChainChanged(AddressChain activeSet, V command);

}
