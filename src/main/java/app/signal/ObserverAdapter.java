package app.signal;

import app.rail.layout.event.ObserverListener;
import app.layout.model2.Locomotive2;

public final class ObserverAdapter extends ListenerSet<Locomotive2, ObserverListener> {

	public ObserverAdapter(final ObserverListener id) {
		super(id);
	}

	@Override
	public void onAdded(final Locomotive2 tg,
	                         final ObserverListener id) {
		// onRemoved removes the same listener added here.
		tg.addObserver(id);
	}

	@Override
	public void onRemoved(final Locomotive2 tg, final ObserverListener id) {
		tg.removeObserver(id);
	}
}
