/*
 * A listener set over blocks whose onAdded and onRemoved attach or detach the given engine
 * listener on each block.
 */
package app.signal;

import app.event.listener.EngineListenerBase;
import app.layout.model2.Block;

/**
 * Maintains a list of event listeners.
 */
public final class ItemListenerAdapter extends ListenerSet<Block, EngineListenerBase> {
	/** Constructor. */
	public ItemListenerAdapter(EngineListenerBase listener) {
		super(listener);
	}
	
	@Override
	public void onAdded(Block item, EngineListenerBase l) {
		item.addListener(l);
	}
	
	@Override
	public void onRemoved(Block item, EngineListenerBase l) {
		item.removeListener(l);
	}
}
