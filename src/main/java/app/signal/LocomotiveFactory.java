/*
 * Train collection whose factory method builds each RollingStock as a new Train from the given
 * type, name and enabled flag.
 */
package app.signal;

import app.layout.model2.RollingStock;

public final class LocomotiveFactory extends AbstractTrainCollection 
{
	public LocomotiveFactory(ComponentProvider provider) {
		super(provider);
	}

	@Override
	public RollingStock createSignal(String type, String name, boolean enabled) {
		return new Train(type, name, enabled);
	}

}
