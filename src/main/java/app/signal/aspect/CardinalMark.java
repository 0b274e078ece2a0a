/*
 * Colours three nodes on the housing that drawOutline paints, according to an AccessoryState4
 * variant. Cases that do not return end with addNodeLowerRight, drawn in whichever colour was set
 * last.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;

public final class CardinalMark extends BasePainter {

	public CardinalMark(final boolean invert) {
		super(invert);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		drawOutline(g2d);
	}

	@Override
	public final double getHeight() {
		return 18.9;
	}

	@Override
	public void drawVariant(final Graphics g2d, final AccessoryState4 variant) {
		switch (variant) {
			// ALL ends with yellowColor set, so the lower-right node is yellow like the upper-left
			// one.
			case ALL -> {
				g2d.setColor(greenColor);
				addNodeLowerLeft(g2d);
				g2d.setColor(yellowColor);
				addNodeUpperLeft(g2d);
			}
			// GG sets the colours for all three nodes itself and skips the shared tail.
			case GG -> {
				g2d.setColor(yellowColor);
				addNodeUpperLeft(g2d);
				addNodeLowerRight(g2d);
				g2d.setColor(colorWhite);
				addNodeLowerLeft(g2d);
				return;
			}
			case GR -> {
				g2d.setColor(greenColor);
				addNodeLowerLeft(g2d);
				g2d.setColor(colorWhite);
				addNodeUpperLeft(g2d);
			}
			case GRGH -> {
				g2d.setColor(greenColor);
				addNodeLowerLeft(g2d);
				g2d.setColor(yellowColor);
				addNodeLowerRight(g2d);
				g2d.setColor(colorWhite);
				addNodeUpperLeft(g2d);
				return;
			}
			case GRGV -> {
				g2d.setColor(greenColor);
				addNodeLowerLeft(g2d);
				g2d.setColor(yellowColor);
				addNodeUpperLeft(g2d);
				// GRGV leaves colorWhite set, so the tail draws the lower-right node white.
				g2d.setColor(colorWhite);
			}
			default -> {
				g2d.setColor(colorWhite);
				addNodeLowerLeft(g2d);
				addNodeUpperLeft(g2d);
			}
		}
		addNodeLowerRight(g2d);
	}

}
