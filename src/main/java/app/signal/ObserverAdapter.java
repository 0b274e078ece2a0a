/*
 * Ties a PropertyListener to the Locomotive2 items in the set: the listener is registered on each
 * item when it is added and unregistered when it is removed.
 */
package app.signal;

import app.event.listener.PropertyListener;
import app.layout.model2.ActionProperty;
import app.layout.model2.Locomotive2;

public final class ObserverAdapter extends ListenerSet<Locomotive2, PropertyListener<Locomotive2, ActionProperty>> {

	public ObserverAdapter(final PropertyListener<Locomotive2, ActionProperty> id) {
		super(id);
	}

	@Override
	public void onAdded(final Locomotive2 tg,
	                         final PropertyListener<Locomotive2, ActionProperty> id) {
		// onRemoved removes the same listener added here.
		tg.addListener(id);
	}

	@Override
	public void onRemoved(final Locomotive2 tg, final PropertyListener<Locomotive2, ActionProperty> id) {
		tg.removeListener(id);
	}
}
