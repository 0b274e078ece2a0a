/*
 * Draws a route segment. The highlighted section outline is drawn only for a positive index. Then
 * come the locomotive of its element, the section position and finally the lock state.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.SectionOptions;

/**
 * <strong>ListItem</strong> - draws a route with {@link SectionOptions}
 *
 */
public final class ListItem extends RouteBase<TrackElement> implements SelectableLayer {

	public ListItem(SectionOptions mode, int direction) {
		super(mode, direction);
	}

	@Override
	public void draw(ControlVisitor g) {
		Direction spin = getDirection();
		int direction = getIndex2();
		final SectionOptions shape = getMode();
		g.moveTo(getBounds());
		// Index 0 skips the highlighted outline; the position and lock state are still drawn.
		if (getIndex() > 0) {
			g.selectStyle();
			g.drawSection(spin, direction, shape);
		}
		g.locomotiveOf(getElement());
		g.drawSectionPosition(spin, direction, shape, resolveDirection(g));
		applyLockState(g);
	}
}
