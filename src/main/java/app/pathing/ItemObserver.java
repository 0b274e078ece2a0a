/*
 * Callbacks over block-position segments: can-methods ask whether attach or detach may happen,
 * on-methods report attach, detach and update.
 */
package app.pathing;

import app.layout.model2.BlockPosition;

public interface ItemObserver {

	void onAttach(Iterable<BlockPosition> segments);

	void onDetach(Iterable<BlockPosition> segments);

	boolean canAttach(Iterable<BlockPosition> segments);

	boolean canDetach(Iterable<BlockPosition> segments);

	void onUpdate(Iterable<BlockPosition> segments);
}
