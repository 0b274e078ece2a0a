package app.diagram.view;

public final class Rect {
	private double x;
	private double y;
	private double width;
	private double height;

	/**
	  * Determines whether or not the specified point
	  * is inside this rectangle.
	  */
	public boolean contains(double x, double y) {
		// Left edge inclusive and right edge exclusive, but both top and bottom edges inclusive.
		return (x >= this.x &&
				x <  this.x + this.width &&
				y >= this.y &&
				y <= this.y + this.height);
	}

	/**
	 * Determines whether or not this rectangle and the specified
	 * rectangle intersect. Empty rectangles never intersect.
	 *
	 */
	public boolean intersects(double rx, double ry, double rw, double rh) {
		double tw = this.width;
		double th = this.height;
		if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0) {
			return false;
		}
		double tx = this.x;
		double ty = this.y;
		// From here rw, rh, tw and th hold far edges rather than sizes.
		rw += rx;
		rh += ry;
		tw += tx;
		th += ty;

		// Edges that only touch do not count; x ranges 0 to 10 and 10 to 20 do not intersect.
		return ((rw < rx || rw > tx) &&
				(rh < ry || rh > ty) &&
				(tw < tx || tw > rx) &&
				(th < ty || th > ry));
	}

	/**
	 * Returns true if the width or the height of this rectangle is zero.
	 */
	public boolean isEmpty() {
		// Negative sizes are not reported as empty.
		return (width == 0) || (height == 0);
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Sets the size of this rectangle.
	 */
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void translate(double dx, double dy) {
		this.x += dx;
		this.y += dy;
	}

	/**
	 * makes this a square of the given size, centred on the current location
	 */
	public void set(double width){
		// Location moves back by half the size; at (10,10), size 4 gives corner (8,8).
		final double a=width*0.5;
		this.x-=a;
		this.y-=a;
		this.width=width;
		this.height=width;
	}
	
	@Override
	public String toString() {
		return "TextRect x=" + x +
				", y=" + y +
				", width=" + width +
				", height=" + height ;
	}
}
