/*
 * Combiner over RailDevice and CarList whose onEvent hook does nothing unless it is overridden.
 */
package app.layout.model2;

import app.signal.CarList;

public abstract class Handler implements Combiner<RailDevice, CarList> {
	
	public void onEvent(final RailDevice member) {
		
	}
}
