/*
 * The eight compass directions plus NONE. Each has an index counting counter-clockwise from NORTH
 * and a unit step dx, dy on a grid whose y grows southward. Turning, opposites and mirroring all
 * work by arithmetic on the index modulo 8, and NONE (index -1) falls through to itself or to NaN.
 */
package app.board.item;

import app.collect.immutable.ValueLookup;

public enum Direction implements ValueLookup<Direction> {

	NORTH(0, "N", 0, -1),
	NORTH_WEST(1, "NW", -1, -1),
	WEST(2, "W", -1, 0),
	SOUTH_WEST(3, "SW", -1, 1),
	SOUTH(4, "S", 0, 1),
	SOUTH_EAST(5, "SE", 1, 1),
	EAST(6, "E", 1, 0),
	NORTH_EAST(7, "NE", 1, -1),
	NONE(-1, "", 0, 0);

	private static final Direction[] VALUES = Direction.values();

	private final int index;
	private final String symbol;
	private final int dx, dy;

	private Direction(int index, String symbol, int dx, int dy) {
		this.index = index;
		this.symbol = symbol;
		this.dx = dx;
		this.dy = dy;
	}

	public final static Direction parse(String name, Direction orElse) {
		// Null or empty input gives orElse, and so does an N or S followed by a letter other than
		// E or W. Any other first letter gives NONE. Only the first one or two characters are
		// read, so "EX" parses as EAST.
		final int len = name != null ? name.length() : 0;
		if (len == 0) {
			return orElse;
		}
		switch (name.charAt(0)) {
			case 'N':
				if (len == 1) {
					return Direction.NORTH;
				}
				switch (name.charAt(1)) {
					case 'E': return Direction.NORTH_EAST;
					case 'W': return Direction.NORTH_WEST;
				}
				return orElse;
			case 'E': return Direction.EAST;
			case 'S':
				if (len == 1) {
					return Direction.SOUTH;
				}
				switch (name.charAt(1)) {
					case 'E': return Direction.SOUTH_EAST;
					case 'W': return Direction.SOUTH_WEST;
				}
				return orElse;
			case 'W': return Direction.WEST;
		}
		return Direction.NONE;
	}

	public boolean isAlignedWith(Direction direction) {
		return isValid() && (this == direction || isOpposite(direction));
	}

	@Override
	public Direction fromValue(int i) {
		// Indices outside 0 to 7 return this direction unchanged.
		return i >= 0 && i < 8 ? VALUES[i] : this;
	}

	public boolean isDiagonal() {
		return (index & 1) != 0;
	}

	public boolean isOpposite(Direction direction) {
		return isValid() && direction.index == (index + 4) % 8;
	}

	public boolean isValid() {
		return this != NONE;
	}

	/**
	 * True for a valid direction other than NORTH, the one drawn without rotation.
	 */
	public boolean isRotated() {
		return isValid() && index != 0;
	}

	public boolean isHorizontal() {
		return this == EAST || this == WEST;
	}

	public Direction opposite() {
		return turn(4);
	}

	public Direction reverse() {
		// Mirrors east and west: WEST (2) gives 6, EAST. NORTH gives 8, which is out of range, so
		// it stays NORTH.
		return fromValue(8 - index);
	}

	@Override
	public int getValue() {
		return index;
	}

	public double getAngle() {
		// Each step is minus one eighth, so EAST (6) gives -0.75.
		return isValid() ? index * -0.125 : Double.NaN;
	}

	public String getSymbol() {
		return symbol;
	}

	public Direction turn(int steps) {
		// Adding 8 keeps the sum non-negative for any steps of -8 or more. For example,
		// NORTH.turn(-1) gives 7, NORTH_EAST.
		return isValid() ? fromValue((index + steps + 8) % 8) : NONE;
	}

	public int getDx() {
		return dx;
	}

	public int getDy() {
		return dy;
	}

}
