/*
 * Base for feedback units that keeps their host listener and tells registered UnitListener
 * handlers, through forEachAsync, when a slot at a given offset is added or removed.
 */
package app.signal;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.event.listener.UnitListener;
import app.layout.model2.ItemSource;

public abstract class FeedbackUnitBase implements ItemSource {

	private final ConcurrentSnapshotSet<UnitListener> handlers = ConcurrentSnapshotSet.create();
	protected SignalListener host;

	protected FeedbackUnitBase(SignalListener host) {
		this.host = host;
	}

	private void notifyAdded(int offset, UnitListener listener) {
		listener.onAdded(this, offset);
	}

	private void notifyRemoved(int offset, UnitListener listener) {
		listener.onRemoved(this, offset);
	}

	protected final void fireAdded(int offset) {
		handlers.forEachAsync(l -> notifyAdded(offset, l));
	}

	protected final void fireRemoved(int offset) {
		handlers.forEachAsync(l -> notifyRemoved(offset, l));
	}

}
