package app.layout.model2;

import app.event.listener.PropertyListener;
import app.signal.CarList;

/**
 * An interface for the listener on the intersection node.
 */
public interface IntersectionListener extends PropertyListener<RailDevice, PropertyKey3> {

	/**
	 * Reacts to a change on the point state.
	 * 
	 * @param origin
	 *            the originating node
	 * @param newValue
	 *            the new value
	 */
	void onAction(RailDevice origin, CarList newValue);

	/**
	 * Reacts to a change on the point side.
	 * 
	 * @param origin
	 *            the originating intersection node
	 * @param side
	 *            the new side
	 */
	void onSide(RailDevice origin, TrackSide side);

	/**
	 * Called with the device whose track signal set changed, together with the new set.
	 */
	void onChange(RailDevice device, TrackSignalSet value);

}
