/*
 * Shows a block's travel direction as a toggle and lets a press act on its locomotive. The
 * locomotive comes from the element only when that element is a BlockState; otherwise
 * getLocomotive is null and input is still consumed. Drawing asks the visitor for the locomotive
 * and the direction, then calls drawToggle, restoreStyle and drawDots in that order.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.BlockDirection;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;

public final class ProtectionControl extends LaneViewBase<TrackElement> implements
		SelectableLayer {

	@Override
	public boolean handleInput(final InputEvent trigger) {
		if (!trigger.isPressed()) {
			return false;
		}
		final Locomotive4 locomotive = getLocomotive();
		if (locomotive != null) {
			final TrainSequence sequence = locomotive.getSequence();
			final TrainAssignment sub = sequence.getActiveTrain();
			if (sub != null && sub.isMoving()) {
				final RollingStock train = sub.getTrain();
				// Only a moving active train whose weight is zero is acted on: shift advances the
				// sequence toward the opposite side, or toward NEXT when no direction is set, and
				// a plain press resets the train.
				if (train.getWeight() == 0) {
					if (trigger.isShiftDown()) {
						final TrackSide dir = sub.getDirection();
						final TrackSide side = dir.isSet() ? dir.opposite()
								: TrackSide.NEXT;
						locomotive.setSequence(sequence.advance(side,
								locomotive.getLength()));
					} else {
						train.reset();
					}
				}
			}

		}
		return true;
	}

	public Locomotive4 getLocomotive() {
		final TrackElement state = getElement();
		return state instanceof BlockState ? ((BlockState) state).getBlock()
				: null;
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final TrackSide active;
		final BlockDirection dir;
		final Direction direction = visitor.directionOf(this);
		final Locomotive4 block = visitor.locomotiveOf(getElement());
		if (block != null) {
			active = block.getSequence().getDirection();
			dir = block.getDirection();
		} else {
			active = TrackSide.NEXT;
			dir = BlockDirection.SINGLE;
		}
		visitor.drawToggle(direction, dir, active);
		visitor.restoreStyle();
		visitor.drawDots(direction);
	}
}
