/*
 * Listener set that attaches its owner listener to each Train added and detaches it from each
 * Train removed, so subscriptions follow membership.
 */
package app.signal;

import app.layout.model2.Train;
import app.event.listener.LocomotiveChangeListener;

public final class SignalListener3 extends ListenerSet<Train, LocomotiveChangeListener>
{
	public SignalListener3(LocomotiveChangeListener owner) {
		super(owner);
	}

	@Override
	public void onAdded(Train handler, LocomotiveChangeListener owner) {
		handler.addListener(owner);
	}

	@Override
	public void onRemoved(Train handler, LocomotiveChangeListener owner) {
		handler.removeListener(owner);
	}
}
