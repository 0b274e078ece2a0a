package app.signal;

import app.event.listener.AccessoryListener;
import app.layout.model2.Accessory;

public final class OperationRunner extends ListenerSet<Accessory, AccessoryListener> {

	public OperationRunner(AccessoryListener manager) {
		super(manager);
	}

	/**
	 * Attaches the listener to the accessory. It must stay the exact counterpart of onRemoved so
	 * every added listener is removed again.
	 */
	@Override
	public void onAdded(Accessory t, AccessoryListener r) {
		t.addAccessoryListener(r);
	}

	@Override
	public void onRemoved(Accessory t, AccessoryListener r) {
		t.removeAccessoryListener(r);
	}
}
