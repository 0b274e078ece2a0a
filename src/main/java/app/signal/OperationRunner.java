package app.signal;

import app.event.listener.StationListener;
import app.layout.model2.Accessory;

public final class OperationRunner extends ListenerSet<Accessory, StationListener> {

	public OperationRunner(StationListener manager) {
		super(manager);
	}

	/**
	 * Attaches the listener to the accessory. It must stay the exact counterpart of onRemoved so
	 * every added listener is removed again.
	 */
	@Override
	public void onAdded(Accessory t, StationListener r) {
		t.addListener(r);
	}

	@Override
	public void onRemoved(Accessory t, StationListener r) {
		t.removeListener(r);
	}
}
