/*
 * A ListenerSet that adds its single listener to each RailDevice entering the set and removes it
 * from each one leaving.
 */
package app.signal;

import app.layout.model2.IntersectionListener;
import app.layout.model2.RailDevice;

public final class PanelAdapter extends ListenerSet<RailDevice,IntersectionListener> {

	public PanelAdapter(IntersectionListener l) {
		super(l);
	}

	@Override
	public void onAdded(RailDevice obj, IntersectionListener l) {
		obj.addListener(l);
	}

	@Override
	public void onRemoved(RailDevice obj, IntersectionListener l) {
		obj.removeListener(l);
	}
}
