/*
 * Classifies a point as left or right of a drawable relative to its facing direction. It uses the
 * sign of a direction-specific combination of the point's offsets from the drawable's centre. A
 * zero result, or any direction not listed, gives NONE.
 */
package app.diagram.view;

import app.draw.Point;

public enum Side {
	NONE,
	LEFT,
	RIGHT;

	private static Side sideOf(double value) {
		Side side = NONE;
		if (value < 0) {
			side = LEFT;
		} else if (value > 0) {
			side = RIGHT;
		}
		return side;
	}

	public static Side sideOfPoint(Drawable e, Point p) {
		Rect2 rect = e.getBounds();
		double x = p.x - rect.getCenterX();
		double y = p.y - rect.getCenterY();

		double value = 0;
		// For example, facing NORTH, a point 3 pixels right of centre gives x = 3 and therefore
		// RIGHT; facing SOUTH, the same point gives LEFT.
		switch (e.getDirection()) {
		case SOUTH_WEST:
			value = -x - y;
			return sideOf(value);
		case NORTH_WEST:
			value = x - y;
			return sideOf(value);
		case NORTH_EAST:
			value = x + y;
			return sideOf(value);
		case SOUTH_EAST:
			value = y - x;
			return sideOf(value);
		case NORTH:
			value = x;
			return sideOf(value);
		case SOUTH:
			value = -x;
			return sideOf(value);
		case WEST:
			value = -y;
			return sideOf(value);
		case EAST:
			value = y;
			return sideOf(value);
		default:
			return NONE;
		}
	}

	public boolean isLeft() {
		return this == LEFT;
	}

	public boolean isNone() {
		return this == NONE;
	}
}
