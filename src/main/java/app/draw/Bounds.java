/*
 * Immutable axis-aligned rectangle stored as an origin plus a size, with the max edges derived by
 * adding size to origin and an overlap test against another rectangle given as four numbers.
 */
package app.draw;

public final class Bounds {
    private final double x, y, width, height;

    public Bounds(double x, double y, double width, double height) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getMaxY() {
        return y + height;
    }

    public double getHeight() {
        return height;
    }

    public double getX() {
        return x;
    }

    public double getMaxX() {
        return x + width;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getMinX() {
        return x;
    }

    public double getMinY() {
        return y;
    }
    
    /**
     * A rectangle with zero or negative width or height never intersects anything. Comparisons are
     * strict, so rectangles that only touch along an edge do not count: this (0,0,10,10) against
     * (10,0,5,5) fails because tx2 = 10 is not greater than rx = 10.
     */
    public boolean intersects(final double rx, final double ry, final double rw, final double rh) {
        double tw = width;
        double th = height;
        if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0) {
            return false;
        }
        double tx = x;
        double ty = y;
        double rx2 = rx + rw;
        double ry2 = ry + rh;
        double tx2 = tx + tw;
        double ty2 = ty + th;
        return (
                (rx2 < rx || rx2 > tx) &&
                (ry2 < ry || ry2 > ty) &&
                (tx2  < tx || tx2 > rx) &&
                (ty2 < ty || ty2 > ry));
    }

    @Override
    public String toString() {
        return "Bounds x=" + x + ", y=" + y + ", width=" + width
                + ", height=" + height;
    }
}
