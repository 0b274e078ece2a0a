package app.signal;

import app.board.item.AbstractBoardObserver;
import app.board.item.MapListener;
import app.board.item.Model;

/**
 * Forwards change events of the model from the owner's configuration to onChange, from attach
 * until detach.
 */
public abstract class StateObserver {

	private final BaseController owner;
	/**
	 * The listener for observing the item manager.
	 */
	private final MapListener listener;

	/**
	 * Instantiates a new item listener.
	 *
	 * @param owner the item controller owning this item listener
	 */
	public StateObserver(BaseController owner) {
		this.owner = owner;
		// The board observer's setListener callback is the only hook used, and it just forwards to
		// onChange.
		this.listener = new AbstractBoardObserver() {
			@Override
			public void setListener(Model item) {
				onChange(item);
			}
		};
	}

	/**
	 * Registers this item listener for observing the item manager.
	 */
	public void attach() {
		getManager().addListener(listener);
	}

	/**
	 * Returns the item controller owning this item listener.
	 *
	 * @return the item controller owning this item listener
	 */
	public BaseController getOwner() {
		return owner;
	}

	/**
	 * Returns the manager for the items.
	 *
	 * @return the manager for the items
	 */
	protected final Model getManager() {
		// The model is looked up on every call. Attach and detach act on whichever model the
		// configuration holds at that moment.
		return owner.getConfig().getModel();
	}

	/**
	 * Removes this item listener to stop the observation of the item manager.
	 */
	public void detach() {
		getManager().removeListener(listener);
	}

	/**
	 * Handles a change event for a registered item.
	 *
	 * @param item the item changed
	 */
	protected abstract void onChange(Model item);
}
