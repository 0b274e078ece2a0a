/*
 * Declares a property store for turnouts with turnout listeners that also supplies intersection
 * options, exposing lane state, current position, a transition time and signal-listener
 * attachment.
 */
package app.layout.model2;

import app.event.listener.TurnoutListener;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.signal.ItemSource;
import app.signal.SignalListener2;

public interface Turnout extends PropertyStore<Turnout, VehicleProperty, TurnoutListener>,	ItemSource<IntersectionOption> {
	
	/**
	 * Shared empty set of intersection options.
	 */
	BitEnumSet<IntersectionOption> ENTRY_TYPE = BitEnumSet.noneOf(IntersectionOption.class);
		
	IntersectionLanes getState();

	boolean accepts (IntersectionState position);

	float getTransitionTime();

	ItemCategory getConfig();

	@Override
	ClearableHolder<Turnout> getElements();

	IntersectionState getPosition();

	void attach (SignalListener2 listener);

	void setTransitionTime(float value);

	void setState (IntersectionLanes state);

	void setPosition(IntersectionState value);
}
