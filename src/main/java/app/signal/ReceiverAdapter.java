package app.signal;

import app.event.listener.ItemEvent;
import app.layout.model2.TrainType;

/**
 * Listener set attaching an {@link ItemEvent} to its owners.
 */


public final class ReceiverAdapter extends ListenerSet<TrainType, ItemEvent>
{
	/**
	 * Constructor with the callback.
	 *
	 * @param listener          The listener
	 */

	public ReceiverAdapter(ItemEvent listener)
	{
		super(listener);
	}

	/**
	 * onRemoved must undo exactly what onAdded registered, using the same owner and listener.
	 */
	@Override
	public void onAdded(TrainType owner, ItemEvent listener) {
		owner.addListener(listener);
	}
	@Override
	public void onRemoved(TrainType owner, ItemEvent listener) {
		owner.removeListener(listener);
	}
}
