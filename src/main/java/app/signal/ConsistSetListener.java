/*
 * Keeps one LocomotiveListener registered on each locomotive in the set; ListenerSet calls onAdded
 * and onRemoved as membership changes, attaching or detaching it.
 */
package app.signal;

import app.event.listener.LocomotiveListener;
import app.layout.model2.Locomotive;

public final class ConsistSetListener extends ListenerSet<Locomotive, LocomotiveListener> {
	public ConsistSetListener(final LocomotiveListener listener) {
		super(listener);
	}

	@Override
	public void onAdded(final Locomotive item, final LocomotiveListener listener) {
		item.addListener(listener);
	}

	@Override
	public void onRemoved(final Locomotive item, final LocomotiveListener listener) {
		item.removeListener(listener);
	}
}
