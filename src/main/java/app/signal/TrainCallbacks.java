/*
 * Adds the shared observer to each rolling stock as it joins the set, and removes it again when
 * that stock leaves.
 */
package app.signal;

import app.event.listener.TrainObserver;
import app.layout.model2.RollingStock;

public final class TrainCallbacks
	extends ListenerSet<RollingStock, TrainObserver>
{
	public TrainCallbacks(TrainObserver callback)
	{
		super(callback);
	}

	@Override
	public void onAdded(RollingStock q, TrainObserver callback)
	{
		q.addListener(callback);
	}

	@Override
	public void onRemoved(RollingStock q, TrainObserver callback)
	{
		q.removeListener(callback);
	}
}
