package app.signal;

import app.layout.model2.Direction;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.LocomotiveType;

/**
 * A class to hold the current status of a vehicle
 */
public class ControlledItem extends AbstractLocomotive {
	
	public ControlledItem(String name, String secondaryName, LocomotiveType locoType, boolean isDisplay, Direction dir) {
		super(name, secondaryName, locoType, isDisplay, dir);
	}
	
	@Override
	protected void onValueChanged(final LocomotiveProperty key, final Object oldValue) {
		// Decoder, address or interface changes refresh the limits only while no controller
		// is attached. The generic listener event follows in every case.
		if (!hasController())
			switch (key) {
			case DECODER:
			case ADDRESS:
			case INTERFACE:
				refreshLimits();
				break;
			default:
				break;
			}
		super.onValueChanged(key, oldValue);
	}
}
