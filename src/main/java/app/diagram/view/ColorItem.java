/*
 * A widget bound to an ItemMarker. It turns single input into reset or switch-advance commands. It
 * draws a marker whose colour depends on whether the marker's head and tail values agree.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.AccessoryState2;
import app.layout.model2.ControlCycler;
import app.layout.model2.ItemMarker;
import app.layout.model2.ObjectType;

/**
 * <strong>ColorItem</strong> - draws and handles input for an {@link ItemMarker}
 *
 */
public final class ColorItem extends Widget<Prioritized, ItemMarker> implements InputHandler {

	public ColorItem() {
		super(Direction.NONE);
	}

	@Override
	public boolean handleInput(InputEvent act) {
		boolean handled;
		// Any single event is handled, even with no marker bound.
		if (handled = act.isSingle()) {
			final ItemMarker item = getColor();
			if (item != null) {
				final boolean direct = act.isDirect();
				final boolean release = act.isRelease();
				if (direct && release) {
					item.reset();
				} else {
					// direct and the negated release flag are passed as the two cycling arguments;
					// for a plain click they are false and true.
					ControlCycler.advanceSwitch(item, direct, !release);
				}
			}
		}
		return handled;
	}

	public final ItemMarker getColor() {
		return getItem();
	}

	/**
	 * Head and tail must be the same object for a colour to show. If they differ the result is
	 * NONE, a matching AccessoryState2 is returned as is, and a null marker or a non-state match
	 * gives ALL.
	 */
	public final AccessoryState2 colorFor(ItemMarker tail) {
		if (tail != null) {
			ObjectType color = tail.getHead();
			if (color != tail.getTail()) { return AccessoryState2.NONE; }
			if (color instanceof AccessoryState2) { return (AccessoryState2) color; }
		}
		return AccessoryState2.ALL;
	}

	public final void setColor(ItemMarker color) {
		replaceItem(color);
	}

	/** {@inheritDoc} */
	@Override
	public void draw(ControlVisitor g) {
		MarkerStyle style = null;
		ItemMarker tail;
		AccessoryState2 color;
		// Offline or unbound, the marker is drawn as ALL with no reserved overlay.
		if ((tail = getColor()) == null || !g.getMode().isOnline()) {
			color = AccessoryState2.ALL;
		} else {
			color = colorFor(tail);
			if (tail.getDirection().isLocked()) {
				style = MarkerStyle.RESERVED;
			}
		}
		g.drawMarker(getBounds(), color);
		if (style != null) {
			g.drawMarker(style);
		}
	}
}
