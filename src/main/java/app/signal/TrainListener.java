/*
 * Listener set that registers its BlockObserver on each Locomotive4 added and removes it from each
 * one dropped.
 */
package app.signal;

import app.event.listener.BlockObserver;
import app.layout.model2.Locomotive4;

public final class TrainListener extends ListenerSet<Locomotive4, BlockObserver> {

	public TrainListener(BlockObserver listener) {
		super(listener);
	}

	@Override
	public void onAdded(Locomotive4 part, BlockObserver listener) {
		part.addListener(listener);
	}

	@Override
	public void onRemoved(Locomotive4 part, BlockObserver listener) {
		part.removeListener(listener);
	}

}
