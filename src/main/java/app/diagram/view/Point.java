package app.diagram.view;

import app.board.item.Direction;

/**
 * A point with an x and y position and a direction.
 */
public final class Point {
	// data fields
	private final double x ;
	private final double y ;
	private final Direction direction ;


	/**
	 * Creates a new instance of Point
	 *
	 * @param x the x value
	 * @param y the y value
	 * @param a the direction
	 */
	public Point(double x, double y, Direction a) {
		super() ;
		this.x = x ;
		this.y = y ;
		this.direction = a ;
	}


	/**
	 * @return the direction
	 */
	public Direction getDirection() {
		return direction ;
	}


	/**
	 * @return the x
	 */
	public double getX() {
		return x ;
	}


	/**
	 * @return the y
	 */
	public double getY() {
		return y ;
	}


	// Overrides
	/**
	 * Compares this point with another point for equality of x, y and direction.
	 *
	 * @param obj the other point
	 * @return whether the two are equivalent
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true ;
		// Coordinates compare with exact double equality, so a point with a NaN coordinate equals
		// only itself by reference.
		if (obj == null) return false ;
		if (this.getClass() != obj.getClass()) return false ;
		Point other = (Point)obj ;
		if (this.x != other.x) return false ;
		if (this.y != other.y) return false ;
		if (this.direction != other.direction)
			return false ;
		return true ;
	} // equals //


	/**
	 * Generates a hashCode so we can be a key in a map.
	 *
	 * @return a hashcode
	 */
	@Override
	public int hashCode() {
		final int prime = 31 ;
		int result = 1 ;
		// Coordinates are truncated to int, so points equal under equals always hash alike;
		// direction must be non-null here.
		result = prime * result + (int)this.x ;
		result = prime * result + (int)this.y ;
		result = prime * result + this.direction.getValue() ;
		return result ;
	} // hashCode //


	/**
	 * @return the String representation
	 */
	@Override
	public String toString() {
		// Throws if direction is null.
		return "Point (" + this.x + ", " + this.y + ") -> " +
			this.direction.toString() ;
	}
} // Point //
