package app.signal;

import app.event.listener.EventSink;
import app.layout.model2.TrainType;

/**
 * Listener set attaching an {@link EventSink} to its owners.
 */


public final class ReceiverAdapter extends ListenerSet<TrainType, EventSink>
{
	/**
	 * Constructor with the callback.
	 *
	 * @param listener          The listener
	 */

	public ReceiverAdapter(EventSink listener)
	{
		super(listener);
	}

	/**
	 * pullFrom must undo exactly what pushTo registered, using the same owner and listener.
	 */
	@Override
	public void pushTo(TrainType owner, EventSink listener) {
		owner.addListener(listener);
	}
	@Override
	public void pullFrom(TrainType owner, EventSink listener) {
		owner.removeListener(listener);
	}
}
